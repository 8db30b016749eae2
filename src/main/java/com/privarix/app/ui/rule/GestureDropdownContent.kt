/*
 * Composable content that draws the Material 3 exposed-dropdown trailing icon in the state given
 * by the shared expanded flag.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class GestureDropdownContent(
    private val expanded: MutableState<Boolean>,
) {
    /**
     * The opt-in is required because ExposedDropdownMenuDefaults is marked experimental; reading
     * expanded.value inside the composable makes the icon recompose whenever the flag changes.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}
