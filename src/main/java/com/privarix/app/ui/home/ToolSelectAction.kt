package com.privarix.app.ui.home

import androidx.compose.runtime.MutableState

internal class ToolSelectAction(
    private val onTool: (String) -> Unit,
    private val tools: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Closes the tools state first, so the handler runs with the tools already hidden.
     */
    override fun invoke(action: String) {
        // Hide the tools before passing the choice on.
        tools.value = false
        onTool(action)
    }
}
