/*
 * Receives the call-locked switch's new value and copies it into the switch state and then into
 * the settings, holding nothing else.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Mirrors the locked call switch into state and the stored setting with the same value.
 */
internal class AssistCallLockedChange(private val s: LightningSettings, private val asCall: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        asCall.value = p1
        s.assistCallLocked = p1
    }
}
