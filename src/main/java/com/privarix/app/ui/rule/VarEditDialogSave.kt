/*
 * Builds a Variable from the current name and type states plus the coerced value and hands it to
 * onSave.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable

class VarEditDialogSave(
    private val onSave: Function1<Variable, Unit>,
    private val coerced: String?,
    private val nameDelegate: MutableState<String>,
    private val typeDelegate: MutableState<VarType>,
) : () -> Unit {
    override fun invoke() {
        onSave.invoke(
            Variable(
                nameDelegate.value,
                typeDelegate.value,
                if (coerced != null) coerced else "",
            ),
        )
    }
}
