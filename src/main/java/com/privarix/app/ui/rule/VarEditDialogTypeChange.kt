/*
 * Sets the variable type from an enum constant name; valueOf throws IllegalArgumentException for a
 * string that matches no VarType constant.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.VarType

class VarEditDialogTypeChange(
    private val typeDelegate: MutableState<VarType>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        typeDelegate.value = VarType.valueOf(it)
    }
}
