/*
 * Handler passed where a Boolean callback is expected; it changes the screen state first and the
 * stored micBeep setting second.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Keeps the mic beep switch and its stored setting in step by writing the same flag to both.
 */
internal class MicBeepChange(private val s: LightningSettings, private val micBeepOn: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        micBeepOn.value = p1
        s.micBeep = p1
    }
}
