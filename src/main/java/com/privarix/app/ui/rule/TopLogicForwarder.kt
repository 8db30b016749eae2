/*
 * Passes a chosen top-level logic straight to onTopLogic, adding no state or checks.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.ConditionLogic

private class TopLogicForwarder(private val onTopLogic: (ConditionLogic) -> Unit) : (ConditionLogic) -> Unit {
    override fun invoke(topLogic: ConditionLogic) {
        onTopLogic(topLogic)
    }
}
