/*
 * Stores the raw, untrimmed input as "param" in the JSON and then calls done.
 */
package com.bralavan.screenreader.ui

import org.json.JSONObject

internal class AskParamStringAlt(
    private val json: JSONObject, private val done: () -> Unit,
) : (String) -> Unit {
    override fun invoke(v: String) {
        json.put("param", v)
        done.invoke()
    }
}
