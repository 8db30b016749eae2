package com.privarix.app.ui.tools

import com.privarix.app.data.model.Variable
import com.privarix.app.engine.VariableStore

/** Delete control for a variable row. */
internal class VariableDeleteAction(private val variable: Variable) : () -> Unit {
    /**
     * Deletion is by name alone, so any stored variable sharing that name is the one removed.
     */
    override fun invoke() {
        VariableStore.delete(variable.name)
    }
}
