/*
 * Draws the dropdown's standard trailing arrow icon. The icon reflects whether the menu is open
 * because it reads the shared expanded state during composition, so it recomposes when that state
 * changes.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
class RulePickerFieldTrailingIcon(
    private val expandedDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedDelegate.value)
    }
}
