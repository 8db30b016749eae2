/*
 * Deletes one action by copying every other entry of the group's array into a new array, saving
 * that, toasting the removed action's label, and returning to the gesture popup.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONArray
import org.json.JSONObject

class ActionOptionsDelete(private val array: JSONArray, private val index: Int, private val activity: MainActivity, private val group: String, private val json: JSONObject) : () -> Unit {
    override operator fun invoke() { perform() }
    private fun perform() {
        val smaller = JSONArray()
        // An index outside the array copies every entry.
        for (x in 0 until array.length()) if (x != index) smaller.put(array.get(x))
        activity.save(group, smaller)
        activity.toast(activity.formatString(R.string.gx_deleted, activity.actionLabel(json)))
        activity.gesturePopup(group)
    }
}
