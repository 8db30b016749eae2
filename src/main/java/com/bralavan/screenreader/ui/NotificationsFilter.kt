/*
 * Writes the received Boolean into Core as the "notif_filter" flag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object NotificationsFilter : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("notif_filter", enabled)
    }
}
