/*
 * Composable trailing arrow icon whose direction follows the shared activity-menu flag, read again
 * on each recomposition.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ActTrailingIcon(
    private val actExpanded: MutableState<Boolean>,
) {
    /**
     * The Material 3 dropdown defaults here require this experimental-API opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = actExpanded.value)
    }
}
