/*
 * Hands an edited list of local Variables to the view model's setLocalVars.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.Variable

class SetLocalVarsAction(private val viewModel: EditRuleViewModel) : (List<Variable>) -> Unit {
    override fun invoke(vars: List<Variable>) {
        viewModel.setLocalVars(vars)
    }
}
