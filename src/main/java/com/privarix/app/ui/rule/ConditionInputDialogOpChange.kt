/*
 * Change handler for the operator selector, which passes the choice as a String; it turns that
 * back into a CompareOp for ConditionInputDialogConfirm to read.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.CompareOp
import kotlin.jvm.internal.Lambda

internal class ConditionInputDialogOpChange(private val op: MutableState<CompareOp>) : Lambda<Unit>(1), Function1<String, Unit> {
        /**
         * v must be the exact name of a CompareOp constant, or valueOf throws
         * IllegalArgumentException.
         */
        override fun invoke(v: String) {
            op.value = CompareOp.valueOf(v)
        }
    }
