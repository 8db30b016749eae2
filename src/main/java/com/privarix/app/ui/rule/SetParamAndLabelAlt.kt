/*
 * Text change handler that copies each new value into both the parameter state and the label
 * state.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class SetParamAndLabelAlt(private val paramState: MutableState<String>, private val labelState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setParamValue(paramState, value)
        setLabelValue(labelState, value)
    }
}
