/*
 * Trailing icon for the app dropdown field. It reads the expanded flag through
 * pickConditionAppExpanded on each composition and passes it to
 * ExposedDropdownMenuDefaults.TrailingIcon, which needs the ExperimentalMaterial3Api opt-in.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PickConditionAppTrailingIcon(
    private val appExpandedDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * The trailing indicator follows the app dropdown's current expanded state.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(
            pickConditionAppExpanded(appExpandedDelegate)
        )
    }
}
