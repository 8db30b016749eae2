/*
 * Handles a click on one rule item by handing that rule to the pick callback, then collapsing the
 * dropdown.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.Rule

class RulePickerFieldItemClick(
    private val onPick: Function1<Rule, Unit>,
    private val rule: Rule,
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onPick.invoke(rule)
        // This runs after onPick returns, so the menu closes only once the callback has finished.
        expandedDelegate.value = false
    }
}
