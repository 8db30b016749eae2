/*
 * Callback for the notification announce switch; screen state na is set before notifAnnounce in
 * settings, using the same Boolean.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * The announce switch writes its flag to state and settings so both hold the same value.
 */
internal class NotifAnnounceChange(private val s: LightningSettings, private val na: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        na.value = p1
        s.notifAnnounce = p1
    }
}
