/*
 * Closes the dropdown when the placeholder item, shown only for an empty rule list, is clicked.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class RulePickerFieldEmptyDismiss(
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedDelegate.value = false
    }
}
