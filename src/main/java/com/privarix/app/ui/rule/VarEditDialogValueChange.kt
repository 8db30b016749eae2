/*
 * Stores the edited value, keeping at most its first 2000 characters; unlike the name, it is not
 * trimmed.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class VarEditDialogValueChange(
    private val valueDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        valueDelegate.value = it.take(2000)
    }
}
