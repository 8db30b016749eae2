/*
 * Trailing icon for the type field; it reads the expanded flag, so the arrow follows the menu
 * state and recomposes when that state changes.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class TypeFieldIconContent(
    private val typeExpanded: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isTypeMenuExpanded(typeExpanded))
    }
}
