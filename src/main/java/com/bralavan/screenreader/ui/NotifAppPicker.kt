/*
 * Opens a chooser titled with the app's name over more.ntLabels(), starting at 0, and sends the
 * pick to NotifAppKeyChoice.
 */
package com.bralavan.screenreader.ui

internal class NotifAppPicker(
    private val more: More,
) : (String) -> Unit {
    override fun invoke(pkg: String) {
        more.ui.choose(more.activity.appName(pkg), more.ntLabels(), 0, NotifAppKeyChoice(more, pkg))
    }
}
