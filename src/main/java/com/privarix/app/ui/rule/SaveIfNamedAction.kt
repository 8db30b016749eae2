/*
 * Asks the view model to saveIfNamed, handing it the onDone callback.
 */
package com.privarix.app.ui.rule

class SaveIfNamedAction(private val viewModel: EditRuleViewModel, private val onDone: () -> Unit) : () -> Unit {
    override fun invoke() {
        viewModel.saveIfNamed(onDone)
    }
}
