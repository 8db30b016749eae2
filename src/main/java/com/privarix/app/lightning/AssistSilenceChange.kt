/*
 * Handles a new silence pick from SettingsTab, whose choices are short, normal and long, writing
 * it to state and then to the settings.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * The silence choice is kept as a string in both places; nothing here parses it or checks its
 * range.
 */
internal class AssistSilenceChange(private val s: LightningSettings, private val silence: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        silence.value = p1
        s.assistSilence = p1
    }
}
