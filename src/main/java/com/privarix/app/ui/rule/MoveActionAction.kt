/*
 * Moves the action at the bound index to the given target position.
 */
package com.privarix.app.ui.rule

class MoveActionAction(private val viewModel: EditRuleViewModel, private val index: Int) : (Int) -> Unit {
    override fun invoke(target: Int) {
        viewModel.moveAction(index, target)
    }
}
