package com.privarix.app.ui.rule

import K.v0
import N.b0_2
import N.l
import N.m_2
import N.q_2
import V.f_2
import com.privarix.app.util.InstalledApp
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda
import y.r_2

internal class Editors3KtAppPickerField2_4(
                    private val allowAny: Boolean,
                    private val onPick: Function2<String, String, Unit>,
                    private val apps: List<InstalledApp>,
                    private val anyText: String,
                    private val expanded: b0_2<Boolean>,
                ) : Lambda<Unit>(3), Function3<r_2, m_2, Int, Unit> {
        override fun invoke(it: r_2, composer: m_2, changed: Int) {
            // Skips when nothing changed since the last composition
            if ((changed and 0x51) == 16) {
                val skipping = composer as q_2
                if (skipping.B()) {
                    skipping.P()
                    return
                }
            }
            val impl = composer as q_2
            impl.U(-479429176)
            val empty = l.a
            // The "any" item comes before the app items and is left out when allowAny is false.
            if (allowAny) {
                val text = f_2.b(impl, 849402011, Editors3KtAppPickerField2_4_1(anyText))
                impl.U(-479427100)
                val pickChanged = impl.g(onPick)
                var onClick = impl.K()
                // Builds the click handler again only when onPick changes or nothing is remembered
                // yet, so recomposition reuses one handler.
                if (pickChanged || onClick === empty) {
                    onClick = Editors3KtAppPickerField2_4_2_1(onPick, expanded)
                    impl.g0(onClick)
                }
                impl.t(false)
                v0.c(text, onClick as Function0<Unit>, null, null, null, false, null, null, null, impl, 6, 508)
            }
            impl.t(false)
            // At most the first 300 apps get a menu item; any apps after that cannot be picked
            // from this menu.
            for (app in apps.take(300)) {
                val text = f_2.b(impl, -1473438810, Editors3KtAppPickerField2_4_3_1(app))
                impl.U(60328727)
                // Uses "or" rather than "||" so both g calls always run; each one records its
                // input, and skipping one would throw off the remembered slots.
                val inputsChanged = impl.g(onPick) or impl.g(app)
                var onClick = impl.K()
                if (inputsChanged || onClick === empty) {
                    onClick = Editors3KtAppPickerField2_4_3_2_1(onPick, app, expanded)
                    impl.g0(onClick)
                }
                impl.t(false)
                v0.c(text, onClick as Function0<Unit>, null, null, null, false, null, null, null, impl, 6, 508)
            }
        }
    }
