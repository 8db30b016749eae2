/*
 * Takes four delay parts from a picker, stores their total as the action's delay, then saves the
 * group and reopens its options at the same index.
 */
package com.bralavan.screenreader.ui

import org.json.JSONArray
import org.json.JSONObject

class ActionOptionsDelay(private val json: JSONObject, private val activity: MainActivity, private val group: String, private val array: JSONArray, private val index: Int) : (List<String>) -> Unit {
    override operator fun invoke(p1: List<String>) {
        // Destructuring needs at least four entries, so a shorter list throws here.
        val (dd, hh, mm, ss) = p1
        val total = DelayParts.total(dd, hh, mm, ss)
        // A zero delay drops the key instead of storing 0
        if (total == 0L) json.remove("delay") else json.put("delay", total)
        activity.save(group, array)
        activity.actionOptions(group, index)
    }
}
