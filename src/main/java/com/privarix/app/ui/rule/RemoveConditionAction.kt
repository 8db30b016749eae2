/*
 * Click handler that removes the condition at the captured index i.
 */
package com.privarix.app.ui.rule

private class RemoveConditionAction(private val onRemove: (Int) -> Unit, private val i: Int) : () -> Unit {
    override fun invoke() {
        onRemove(i)
    }
}
