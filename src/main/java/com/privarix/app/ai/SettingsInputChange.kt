/*
 * Stores edited text in the input state, keeping only its first 2000 characters.
 */
package com.privarix.app.ai

import androidx.compose.runtime.MutableState

internal class SettingsInputChange(
    private val input: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        input.value = it.take(2000)
    }
}
