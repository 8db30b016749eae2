/*
 * Callback for the speech to text picker; the state stt is set before stt in settings, each to the
 * given string.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Writes the speech to text choice to state and settings so both keep the same value.
 */
private class SttChange(private val s: LightningSettings, private val stt: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        stt.value = p1
        s.stt = p1
    }
}
