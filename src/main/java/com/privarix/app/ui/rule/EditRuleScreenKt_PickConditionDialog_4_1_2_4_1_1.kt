package com.privarix.app.ui.rule

import K.a4
import N.m_2
import com.privarix.app.util.InstalledApp

internal class EditRuleScreenKt_PickConditionDialog_4_1_2_4_1_1(
    private val app: InstalledApp,
) : (m_2, Int) -> Unit {
    /**
     * Each row shows only the app's label, with all other text parameters left at their defaults.
     */
    override fun invoke(composer: m_2, changed: Int) {
        a4.b(
            app.label,
            null,
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            131070
        )
    }
}
