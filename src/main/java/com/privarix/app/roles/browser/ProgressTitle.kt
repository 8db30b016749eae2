/*
 * When invoked, builds the loaded-page message from the activity's current title at that moment.
 */
package com.privarix.app.roles.browser

import com.privarix.app.R

internal class ProgressTitle(private val activity: BrowserActivity) : () -> String {
    override fun invoke(): String = activity.getString(
        R.string.fmd_browser_loaded,
        activity.currentTitle(),
    )
}
