package com.bralavan.screenreader.ui

import org.json.JSONObject

internal class AskParamCombine(
    private val json: JSONObject, private val base: String, private val done: () -> Unit,
) : (String) -> Unit {
    /**
     * Example: base "a|b" and more "c" give "a b|c"; a blank more gives just "a b".
     */
    override fun invoke(more: String) {
        // "|" separates the parts, so it is replaced inside each part
        json.put(
            "param",
            base.replace("|", " ").trim() + (if (more.isBlank()) "" else "|" + more.replace("|", " ").trim()),
        )
        done.invoke()
    }
}
