/*
 * Click handler that removes the group at the captured index g.
 */
package com.privarix.app.ui.rule

private class RemoveGroupAction(private val onRemoveGroup: (Int) -> Unit, private val g: Int) : () -> Unit {
    override fun invoke() {
        onRemoveGroup(g)
    }
}
