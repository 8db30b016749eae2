/*
 * A choice callback that sets "mode" to LONG_CLICK for index 1 and to CLICK for every other index,
 * then calls done.
 */
package com.bralavan.screenreader.ui

import org.json.JSONObject

internal class AskModeSetter(
    private val json: JSONObject, private val done: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        json.put("mode", if (i == 1) "LONG_CLICK" else "CLICK")
        done.invoke()
    }
}
