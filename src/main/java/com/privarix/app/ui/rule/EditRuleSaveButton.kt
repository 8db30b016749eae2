/*
 * A text button labelled by SaveLabel. Its click calls saveIfNamed on the view model and passes
 * onDone along.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class EditRuleSaveButton(private val viewModel: EditRuleViewModel, private val onDone: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = SaveIfNamedAction(viewModel, onDone), content = SaveLabel)
    }
}
