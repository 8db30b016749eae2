/*
 * A two-step choice. The first index, offset by the start of More.NAV_TARGETS, picks a name from
 * More.G_NAMES as "mode". A next/previous dialog then sets "extra".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONObject

internal class AskNavDirection(
    private val json: JSONObject, private val activity: MainActivity, private val done: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        json.put("mode", More.G_NAMES[More.NAV_TARGETS.first + i])
        activity.ui.choose(
            activity.formatString(R.string.nav_dir_title),
            listOf(activity.formatString(R.string.nav_dir_next), activity.formatString(R.string.nav_dir_prev)),
        ) { j ->
            json.put("extra", if (j == 1) "PREV" else "NEXT")
            // done fires only after the second choice, so both keys are set by then.
            done.invoke()
        }
    }
}
