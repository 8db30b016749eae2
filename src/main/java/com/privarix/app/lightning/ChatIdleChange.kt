/*
 * Handles a new idle pick; SettingsTab offers 30m, an empty string and never, and each is stored
 * as given.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * The idle value is passed through as text to state and settings without validation or conversion.
 */
internal class ChatIdleChange(private val s: LightningSettings, private val chatIdle: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        chatIdle.value = p1
        s.chatIdle = p1
    }
}
