package com.privarix.app.ui.rule

import K.a4
import N.m_2
import com.privarix.app.data.model.GestureType

internal class EditRuleScreenKt_GestureDropdown_2_4_1_4_1(
    private val gesture: GestureType,
) : (m_2, Int) -> Unit {
    /**
     * Shows one gesture's label, looked up from its string resource. The last argument marks every
     * optional text parameter as defaulted.
     */
    override fun invoke(composer: m_2, changed: Int) {
        a4.b(
            m2.m_2.v(composer, gesture.labelRes),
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
