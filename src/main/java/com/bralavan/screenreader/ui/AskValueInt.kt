/*
 * Stores the input as "value", clamped to 10..5000; text that isn't an integer stores 300. For
 * example, "8000" stores 5000.
 */
package com.bralavan.screenreader.ui

import org.json.JSONObject

internal class AskValueInt(
    private val json: JSONObject, private val done: () -> Unit,
) : (String) -> Unit {
    override fun invoke(v: String) {
        json.put("value", v.toIntOrNull()?.let { it.coerceIn(10, 5000) } ?: 300)
        done.invoke()
    }
}
