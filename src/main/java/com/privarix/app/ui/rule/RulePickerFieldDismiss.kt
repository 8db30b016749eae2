/*
 * Closes the rule picker's dropdown by setting the shared expanded state to false when invoked.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class RulePickerFieldDismiss(
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedDelegate.value = false
    }
}
