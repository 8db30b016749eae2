/*
 * Receives each lock screen switch change; the state write comes before the settings write, and
 * the handler keeps no value of its own.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Sets the lock screen assist flag in state and settings at once so the two stay equal.
 */
internal class AssistLockScreenChange(private val s: LightningSettings, private val asLock: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        asLock.value = p1
        s.assistLockScreen = p1
    }
}
