/*
 * Saves more.ntKeys[i] as the "notif_read" setting in Core, then redraws the activity.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class NotifReadChoice(
    private val more: More,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        Core.set("notif_read", more.ntKeys[i])
        more.activity.show()
    }
}
