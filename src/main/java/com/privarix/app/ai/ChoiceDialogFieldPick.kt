package com.privarix.app.ai

import androidx.compose.runtime.MutableState

/** Pick an entry: deliver its id and close the dialog. */
internal class ChoiceDialogFieldPick(
    private val onPick: (String) -> Unit,
    private val id: String,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // onPick runs before close, so the handler sees the dialog still open.
        onPick(id)
        open.value = false
    }
}
