/*
 * Writes the given Boolean into the more state through setMoreState.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class SetMoreAction(private val more: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setMoreState(more, value)
    }
}
