/*
 * Forwards each name edit to the view model's setName.
 */
package com.privarix.app.ui.rule

class SetNameAction(private val viewModel: EditRuleViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.setName(name)
    }
}
