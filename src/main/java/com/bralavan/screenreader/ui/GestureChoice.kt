/*
 * Applies a menu choice for one gesture in an app profile and saves the result. Index 0 drops the
 * gesture's entry and index 1 stores an empty action list.
 */
package com.bralavan.screenreader.ui

import org.json.JSONArray
import org.json.JSONObject

internal class GestureChoice(
    private val more: More,
    private val pkg: String,
    private val gname: String,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val prof = more.prof(pkg)
        // A profile without a "gestures" object starts from a new empty one.
        val gestures = prof.optJSONObject("gestures") ?: JSONObject()
        when (i) {
            0 -> gestures.remove(gname)

            1 -> gestures.put(gname, JSONArray())

            else -> {
                more.activity.pickAction(
                    GestureActionSelection(gestures, gname, prof, more, pkg),
                )
                // Any other index opens the action picker. Returning here means nothing is saved
                // until GestureActionSelection receives the picked action.
                return
            }
        }
        prof.put("gestures", gestures)
        more.saveProf(pkg, prof)
        more.activity.show()
    }
}
