/*
 * Asks for a volume level only when "mode" is LEVEL; otherwise it calls done immediately.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONObject

internal class AskVolumeLevel(
    private val json: JSONObject, private val activity: MainActivity, private val done: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The prompt starts from the stored "value" or 50. The answer is clamped to 0..100, so
        // "-5" stores 0 and non-numeric text stores 50.
        if (json.optString("mode") == "LEVEL") activity.ui.input(
            activity.formatString(R.string.fsrx_vol_level), json.optInt("value", 50).toString(), null, true,
        ) { v ->
            json.put("value", v.toIntOrNull()?.let { it.coerceIn(0, 100) } ?: 50)
            done.invoke()
        } else done.invoke()
    }
}
