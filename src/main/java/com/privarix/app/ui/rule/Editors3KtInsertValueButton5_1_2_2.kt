package com.privarix.app.ui.rule

import K.a4
import N.m_2
import N.q_2
import com.privarix.app.R
import com.privarix.app.data.model.Variable
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda
import y.T_2

internal class Editors3KtInsertValueButton5_1_2_2(private val v: Variable) : Lambda<Unit>(3), Function3<T_2, m_2, Int, Unit> {
                        /**
                         * Shows each variable through the var_item string with its name and value;
                         * the value is cut to 30 characters so a long value cannot stretch the
                         * menu item.
                         */
                        override fun invoke(scope: T_2, composer: m_2, changed: Int) {
                            // Skips when nothing changed since the last composition
                            if ((changed and 0x51) == 16) {
                                val skipping = composer as q_2
                                if (skipping.B()) {
                                    skipping.P()
                                    return
                                }
                            }
                            a4.b(m2.m_2.u(
                                R.string.var_item,
                                arrayOf<Any>(v.name, v.value.take(30)),
                                composer,
                            ), null, 0L, 0L, null,
                                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                        }
                    }
