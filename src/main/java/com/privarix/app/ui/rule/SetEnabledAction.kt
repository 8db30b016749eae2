/*
 * Passes an enabled flag from the UI to the view model's setEnabled.
 */
package com.privarix.app.ui.rule

class SetEnabledAction(private val viewModel: EditRuleViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setEnabled(enabled)
    }
}
