/*
 * Callback for the announce replies switch; it passes the Boolean it receives to nar and
 * notifAnnounceReply without change.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Updates the switch state first, then the stored setting, so both end up holding the same flag.
 */
internal class NotifAnnounceReplyChange(private val s: LightningSettings, private val nar: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        nar.value = p1
        s.notifAnnounceReply = p1
    }
}
