/*
 * Adapts EditRuleViewModel.setSequence into a list callback, passing the keys through unchanged.
 */
package com.privarix.app.ui.rule

private class SetSequenceAction(
    private val receiver: EditRuleViewModel,
) : (List<Int>) -> Unit {
    override fun invoke(v: List<Int>) {
        receiver.setSequence(v)
    }
}
