/*
 * Builds the dropdown's items from the rule list. Each click handler is a remembered object that
 * shares the same expanded state, so recomposition reuses handler instances. Picking a rule
 * forwards it through onPick and closes the menu, while the placeholder only closes it.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.data.model.Rule

class RulePickerFieldMenu(
    private val rules: List<Rule>,
    private val expandedDelegate: MutableState<Boolean>,
    private val onPick: Function1<Rule, Unit>,
) {
    // Content of the exposed dropdown menu: one item per rule, or a single placeholder item when empty.
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // No return follows this branch; with an empty list the loop below runs zero times, so the
        // placeholder is the only item.
        if (this.rules.isEmpty()) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.no_rules)) },
                onClick = remember {
                    RulePickerFieldEmptyDismiss(expandedDelegate)
                },
            )
        }
        for (rule in this.rules) {
            DropdownMenuItem(
                text = { RulePickerFieldItemText(rule)() },
                onClick = remember(onPick, rule) {
                    RulePickerFieldItemClick(onPick, rule, expandedDelegate)
                },
            )
        }
    }
}
