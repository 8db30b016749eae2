/*
 * When invoked, this function object writes its variable into the shared editState, replacing any
 * previous value, so composables reading that state recompose.
 */
package com.privarix.app.ui.tools

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.Variable

/** Edit control for a variable row. */
internal class VariableEditAction(
    private val variable: Variable,
    private val editState: MutableState<Variable?>,
) : () -> Unit {
    override fun invoke() {
        editState.value = variable
    }
}
