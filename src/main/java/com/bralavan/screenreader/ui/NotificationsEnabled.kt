/*
 * Forwards each Boolean it receives to Core.setFlag as "notifications".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object NotificationsEnabled : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("notifications", enabled)
    }
}
