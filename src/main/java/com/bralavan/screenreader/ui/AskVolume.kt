/*
 * Asks for a volume direction through MainActivity.askPick, with the choice stored under the
 * "extra" key. Only the SET direction is followed by a level prompt.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONObject

internal class AskVolume(
    private val json: JSONObject, private val activity: MainActivity, private val done: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        MainActivity.askPick(
            done, activity, json, R.string.vol_change,
            Catalog.VOL_DIRS, Catalog.VOL_DIR_LABELS, "extra",
        ) {
            // The level prompt starts from the stored "value" or 50. The answer is clamped to
            // 0..100, so "150" stores 100 and non-numeric text stores 50. Any other direction
            // calls done at once.
            if (json.optString("extra") == "SET") activity.ui.input(
                activity.formatString(R.string.fsrx_vol_level), json.optInt("value", 50).toString(), null, true,
            ) { v ->
                json.put("value", v.toIntOrNull()?.let { it.coerceIn(0, 100) } ?: 50)
                done.invoke()
            } else done.invoke()
        }
    }
}
