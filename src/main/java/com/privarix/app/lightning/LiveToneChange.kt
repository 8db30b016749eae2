package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Keeps the live tone switch and the stored setting equal by writing both with the same value.
 */
internal class LiveToneChange(private val s: LightningSettings, private val tone: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        tone.value = p1
        s.liveTone = p1
    }
}
