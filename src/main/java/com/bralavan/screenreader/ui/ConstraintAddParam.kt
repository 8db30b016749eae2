/*
 * Appends a condition of the given type to the action's conds array, leaving out the param key
 * when the text is empty, then calls done.
 */
package com.bralavan.screenreader.ui

import org.json.JSONArray
import org.json.JSONObject

class ConstraintAddParam(private val type: Catalog.CondType, private val json: JSONObject, private val done: () -> Unit, private val activity: MainActivity) : (String) -> Unit {
    override operator fun invoke(p1: String) {
        val item = JSONObject().put("type", type.name)
        if (p1.isNotEmpty()) item.put("param", p1)
        var arr = json.optJSONArray("conds")
        // Only the first condition creates the array and calls setLogic with false.
        if (arr == null) {
            arr = JSONArray()
            json.put("conds", arr)
            activity.setLogic(json, false)
        }
        arr.put(item)
        done()
    }
}
