package com.privarix.app.ui.tools

import androidx.compose.runtime.MutableState

/** Add-variable control on the variables screen. */
internal class VariablesAddAction(
    private val addingState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only raises the flag; the add dialog is driven by whoever observes this state.
     */
    override fun invoke() {
        addingState.value = true
    }
}
