package com.privarix.app.ui.rule

import N.b0_2

internal class EditRuleScreenKt_PickConditionDialog_4_1_2_3_1(
    private val appExpandedDelegate: b0_2<Boolean>,
) : () -> Unit {
    /**
     * Collapses the app list without changing the selected app.
     */
    override fun invoke() {
        setPickConditionAppExpanded(appExpandedDelegate, false)
    }
}
