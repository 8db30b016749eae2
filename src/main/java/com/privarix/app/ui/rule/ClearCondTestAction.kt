/*
 * When invoked, resets the condTest state to null through setCondTestState.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class ClearCondTestAction(private val condTest: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setCondTestState(condTest, null)
    }
}
