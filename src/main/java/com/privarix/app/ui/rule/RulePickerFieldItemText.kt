/*
 * Draws one dropdown item's content as plain text showing the rule's name.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.data.model.Rule

class RulePickerFieldItemText(
    private val rule: Rule,
) {
    @Composable
    operator fun invoke() {
        Text(text = rule.name)
    }
}
