/*
 * Confirm handler for the condition input dialog: it reads the dialog's state holders once and
 * hands a single DeviceCondition to onDone. The type fixed when the handler was made selects which
 * holders count. VARIABLE uses name, op and value; every other type uses only from and to. The
 * holders are the same MutableState objects that the dialog's change handlers write, so the result
 * reflects the latest edits.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.engine.TimeMath
import kotlin.jvm.internal.Lambda

internal class ConditionInputDialogConfirm(
                private val onDone: Function1<DeviceCondition, Unit>,
                private val type: ConditionType,
                private val name: MutableState<String>,
                private val op: MutableState<CompareOp>,
                private val value: MutableState<String>,
                private val from: MutableState<String>,
                private val to: MutableState<String>,
            ) : Lambda<Unit>(0), Function0<Unit> {
        /**
         * For VARIABLE, value is only kept when the operator needs one, and is null otherwise.
         */
        override fun invoke() {
            onDone(
                if (type == ConditionType.VARIABLE) {
                    // The operator is stored by its code property, not as the CompareOp constant
                    // itself.
                    DeviceCondition(
                        type = type,
                        param = name.value,
                        op = op.value.code,
                        value = value.value.takeIf { op.value.needsValue },
                    )
                } else {
                    // Other types store the time range in variableName, for example "9:5" to
                    // "17:30" giving "09:05-17:30" if formatHm pads; a from or to that parseHm
                    // cannot read makes !! throw.
                    DeviceCondition(
                        type = type,
                        param = "${TimeMath.formatHm(TimeMath.parseHm(from.value)!!)}-${TimeMath.formatHm(TimeMath.parseHm(to.value)!!)}",
                    )
                },
            )
        }
    }
