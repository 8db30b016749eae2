package com.privarix.app.ai

import androidx.compose.runtime.MutableState

/** Dialog close (cancel/dismiss) — set the open flag false. */
internal class ChoiceDialogFieldClose(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only the flag changes; no pick callback runs on cancel.
        open.value = false
    }
}
