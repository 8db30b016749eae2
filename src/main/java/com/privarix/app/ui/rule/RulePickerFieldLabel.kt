/*
 * Draws the picker field's label as plain text from the given string.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class RulePickerFieldLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(text = label)
    }
}
