package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class EditRuleScreenKt_PickConditionDialog_4_1_2_3_1(
    private val appExpandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Collapses the app list without changing the selected app.
     */
    override fun invoke() {
        setPickConditionAppExpanded(appExpandedDelegate, false)
    }
}
