/*
 * A text-input callback that writes the trimmed input as "extra" in the JSON, then calls done.
 */
package com.bralavan.screenreader.ui

import org.json.JSONObject

internal class AskExtraText(
    private val json: JSONObject, private val done: () -> Unit,
) : (String) -> Unit {
    override fun invoke(v: String) {
        json.put("extra", v.trim())
        done.invoke()
    }
}
