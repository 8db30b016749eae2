package com.privarix.app.ui.rule

import K.F0_2
import N.b0_2
import N.m_2

internal class EditRuleScreenKt_PickConditionDialog_4_1_2_2(
    private val appExpandedDelegate: b0_2<Boolean>,
) : (m_2, Int) -> Unit {
    /**
     * The trailing indicator follows the app dropdown's current expanded state.
     */
    override fun invoke(composer: m_2, changed: Int) {
        F0_2.a.a(
            pickConditionAppExpanded(appExpandedDelegate),
            composer,
            0
        )
    }
}
