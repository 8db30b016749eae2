/*
 * Stores the edited variable name trimmed, then cut to 40 characters; because it trims on every
 * change, a space typed at the end is dropped at once.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class VarEditDialogNameChange(
    private val nameDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        nameDelegate.value = it.trim().take(40)
    }
}
