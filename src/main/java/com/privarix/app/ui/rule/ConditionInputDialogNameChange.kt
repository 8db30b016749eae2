/*
 * Change handler for the variable-name field; ConditionInputDialogConfirm later copies the same
 * name holder into the condition's param.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ConditionInputDialogNameChange(private val name: MutableState<String>) : Lambda<Unit>(1), Function1<String, Unit> {
        /**
         * Stores the typed variable name as it is, with no trimming.
         */
        override fun invoke(v: String) {
            name.value = v
        }
    }
