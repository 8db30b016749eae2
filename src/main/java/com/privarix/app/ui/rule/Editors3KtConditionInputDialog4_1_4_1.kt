package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class Editors3KtConditionInputDialog4_1_4_1(private val value: MutableState<String>) : Lambda<Unit>(1), Function1<String, Unit> {
        /**
         * Stores the typed comparison value as it is.
         */
        override fun invoke(it: String) {
            value.value = it
        }
    }
