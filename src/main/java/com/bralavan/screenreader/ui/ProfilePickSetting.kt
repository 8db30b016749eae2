/*
 * Updates one key in the app profile's "settings" object, saves the profile for pkg, and redraws
 * the activity.
 */
package com.bralavan.screenreader.ui

import org.json.JSONObject

internal class ProfilePickSetting(
    private val more: More,
    private val pkg: String,
    private val key: String,
    private val keys: List<String>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val prof = more.prof(pkg)
        val settings = prof.optJSONObject("settings") ?: JSONObject()
        // Index 0 removes the key, and index i stores keys[i - 1]. For example, i = 2 stores
        // keys[1], so the options are offset by one.
        if (i == 0) settings.remove(key) else settings.put(key, keys[i - 1])
        prof.put("settings", settings)
        more.saveProf(pkg, prof)
        more.activity.show()
    }
}
