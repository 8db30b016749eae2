/*
 * Callback for the mic cue picker, called with the chosen value; it writes screen state first,
 * then micCue in settings.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * The mic cue string is copied to screen state and to settings with no check on its value.
 */
internal class MicCueChange(private val s: LightningSettings, private val cue: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        cue.value = p1
        s.micCue = p1
    }
}
