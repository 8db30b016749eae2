/*
 * Stores the input as "param", then chains to a toggle-mode pick through MainActivity.askPick.
 * done is passed on to that pick and is not called here directly.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONObject

internal class AskToggleMode(
    private val json: JSONObject, private val activity: MainActivity, private val done: () -> Unit,
) : (String) -> Unit {
    override fun invoke(v: String) {
        json.put("param", v)
        MainActivity.askPick(done, activity, json, R.string.fsrx_mode_title, Catalog.TOGGLE_MODES, Catalog.TOGGLE_LABELS)
    }
}
