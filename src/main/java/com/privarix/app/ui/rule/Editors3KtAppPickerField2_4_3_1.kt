package com.privarix.app.ui.rule

import K.a4
import N.m_2
import N.q_2
import com.privarix.app.util.InstalledApp
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class Editors3KtAppPickerField2_4_3_1(private val app: InstalledApp) : Lambda<Unit>(2), Function2<m_2, Int, Unit> {
        /**
         * Draws the app's label as its menu item; the package name is never shown.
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
            a4.b(app.label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0,
                    131070)
        }
    }
