/*
 * Change handler for the comparison value field; ConditionInputDialogConfirm keeps this text only
 * when the chosen operator needs a value.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ConditionInputDialogValueChange(private val value: MutableState<String>) : Lambda<Unit>(1), Function1<String, Unit> {
        /**
         * Stores the typed comparison value as it is.
         */
        override fun invoke(it: String) {
            value.value = it
        }
    }
