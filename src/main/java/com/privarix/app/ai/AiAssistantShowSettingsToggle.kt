/*
 * Flips the shared showSettings flag on every invocation, so two calls restore it.
 */
package com.privarix.app.ai

import androidx.compose.runtime.MutableState

internal class AiAssistantShowSettingsToggle(
    private val showSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettings.value = !showSettings.value
    }
}
