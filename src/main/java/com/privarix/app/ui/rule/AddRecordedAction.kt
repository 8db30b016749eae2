/*
 * Forwards a list of recorded gesture actions to the view model's addRecorded method.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.GestureAction

class AddRecordedAction(private val viewModel: EditRuleViewModel) : (List<GestureAction>) -> Unit {
    override fun invoke(recorded: List<GestureAction>) {
        viewModel.addRecorded(recorded)
    }
}
