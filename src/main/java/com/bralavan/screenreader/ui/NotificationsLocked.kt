/*
 * Stores each Boolean it is given as the "notif_locked" flag through Core.setFlag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object NotificationsLocked : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("notif_locked", enabled)
    }
}
