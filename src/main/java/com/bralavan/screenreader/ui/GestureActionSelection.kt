/*
 * Takes the action picked for one gesture and makes it that gesture's only entry, replacing any
 * earlier list. It puts the gestures object back into the profile, saves the profile for pkg, and
 * then redraws the activity.
 */
package com.bralavan.screenreader.ui

import org.json.JSONArray
import org.json.JSONObject

internal class GestureActionSelection(
    private val gestures: JSONObject,
    private val gname: String,
    private val profile: JSONObject,
    private val more: More,
    private val pkg: String,
) : (JSONObject) -> Unit {
    override fun invoke(act: JSONObject) {
        gestures.put(gname, JSONArray().put(act))
        profile.put("gestures", gestures)
        more.saveProf(pkg, profile)
        more.activity.show()
    }
}
