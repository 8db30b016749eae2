/*
 * Trailing-icon slot for an exposed dropdown field; it keeps the expanded holder itself rather
 * than a copied Boolean, so each call reads the current value, not the one present when the object
 * was built.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DropdownTrailingIcon(private val expanded: MutableState<Boolean>) : @Composable () -> Unit {
    /**
     * Shows the dropdown trailing icon for the current expanded state, so the icon follows every
     * open and close of the menu.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)
        }
    }
