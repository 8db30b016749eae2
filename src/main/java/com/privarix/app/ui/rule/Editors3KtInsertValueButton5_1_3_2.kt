package com.privarix.app.ui.rule

import K.a4
import N.m_2
import N.q_2
import com.privarix.app.engine.MagicValues
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda
import y.T_2

internal class Editors3KtInsertValueButton5_1_3_2(
                                private val e: MagicValues.Entry,
                                private val token: String,
                            ) : Lambda<Unit>(3), Function3<T_2, m_2, Int, Unit> {
                        /**
                         * Shows the entry's label resource, then two spaces, then the literal
                         * token, so the user sees exactly what will be inserted.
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
                            a4.b(m2.m_2.v(composer, e.labelRes) + "  " + token, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                                false, 0, 0, null, null, composer, 0, 0, 131070)
                        }
                    }
