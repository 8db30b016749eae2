/*
 * Handles a language pick, where SettingsTab's automatic option is an empty string, writing it to
 * state and then to the settings.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * The chosen language string goes to the UI state and to the settings unchanged, with no check on
 * the value.
 */
internal class LangChange(private val s: LightningSettings, private val lang: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        lang.value = p1
        s.lang = p1
    }
}
