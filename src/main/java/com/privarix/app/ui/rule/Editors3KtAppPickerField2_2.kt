package com.privarix.app.ui.rule

import K.F0_2
import N.b0_2
import N.m_2
import N.q_2
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class Editors3KtAppPickerField2_2(private val expanded: b0_2<Boolean>) : Lambda<Unit>(2), Function2<m_2, Int, Unit> {
    /**
     * Shows the dropdown trailing icon for the current expanded state, so the icon follows every
     * open and close of the menu.
     */
    override fun invoke(composer: m_2, changed: Int) {
        // Skips when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val skipping = composer as q_2
            if (skipping.B()) {
                skipping.P()
                return
            }
        }
        F0_2.a.a(expanded.value, composer, 0)
        }
    }
