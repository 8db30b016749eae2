package com.privarix.app.ui.rule

import N.b0_2
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class Editors3KtConditionInputDialog4_1_1_1(private val name: b0_2<String>) : Lambda<Unit>(1), Function1<String, Unit> {
        /**
         * Stores the typed variable name as it is, with no trimming.
         */
        override fun invoke(v: String) {
            name.value = v
        }
    }
