/*
 * Passes an updated RuleOptions value from the UI to the view model's setOptions.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.RuleOptions

class SetOptionsAction(private val viewModel: EditRuleViewModel) : (RuleOptions) -> Unit {
    override fun invoke(options: RuleOptions) {
        viewModel.setOptions(options)
    }
}
