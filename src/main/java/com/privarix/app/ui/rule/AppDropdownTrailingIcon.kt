/*
 * Draws the standard dropdown arrow for the app field. It reads appExpanded, so the arrow
 * recomposes and flips each time the menu opens or closes.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class AppDropdownTrailingIcon(
    private val appExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = appExpanded.value)
    }
}
