/*
 * Forwards each invocation to save() on the given EditRuleViewModel, passing no arguments.
 */
package com.privarix.app.ui.rule

private class EditRuleSaveAction(
    private val receiver: EditRuleViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.save()
    }
}
