/*
 * Binds a group index to a logic picker so a chosen logic reports onGroupLogic(g, logic).
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.ConditionLogic

private class GroupLogicSelector(private val onGroupLogic: (Int, ConditionLogic) -> Unit, private val g: Int) : (ConditionLogic) -> Unit {
    override fun invoke(l: ConditionLogic) {
        onGroupLogic(g, l)
    }
}
