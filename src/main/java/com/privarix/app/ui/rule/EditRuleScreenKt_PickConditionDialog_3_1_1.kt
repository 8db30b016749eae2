package com.privarix.app.ui.rule

import N.b0_2

internal class EditRuleScreenKt_PickConditionDialog_3_1_1(
    private val pendingForegroundDelegate: b0_2<Boolean>,
) : () -> Unit {
    /**
     * Dismissing clears the pending flag without calling onPick.
     */
    override fun invoke() {
        setPickConditionPendingForeground(pendingForegroundDelegate, false)
    }
}
