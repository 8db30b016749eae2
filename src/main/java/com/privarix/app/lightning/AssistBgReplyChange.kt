/*
 * Handles a toggle of the background reply switch, setting the Compose state before the settings
 * property so the switch redraws with the new value.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Keeps the background reply switch and its stored setting equal by writing the same value to
 * both.
 */
internal class AssistBgReplyChange(private val s: LightningSettings, private val asBg: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        asBg.value = p1
        s.assistBgReply = p1
    }
}
