package com.privarix.app.ui.rule

import N.b0_2
import com.privarix.app.data.model.CompareOp
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class Editors3KtConditionInputDialog4_1_3_1(private val op: b0_2<CompareOp>) : Lambda<Unit>(1), Function1<String, Unit> {
        /**
         * v must be the exact name of a CompareOp constant, or valueOf throws
         * IllegalArgumentException.
         */
        override fun invoke(v: String) {
            op.value = CompareOp.valueOf(v)
        }
    }
