/*
 * Handles a new audio channel pick by writing the string to the Compose state first, which redraws
 * the picker, and then to the settings.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * The audio channel choice is stored as given, so the settings accept whatever string the picker
 * sends.
 */
internal class AssistAudioChannelChange(private val s: LightningSettings, private val audioCh: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        audioCh.value = p1
        s.assistAudioChannel = p1
    }
}
