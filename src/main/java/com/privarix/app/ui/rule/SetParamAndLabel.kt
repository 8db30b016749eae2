package com.privarix.app.ui.rule

import N.b0_2

/**
 * Writes the same value to both param and label.
 */
private class SetParamAndLabel(private val paramState: b0_2<String>, private val labelState: b0_2<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setParamValue(paramState, value)
        setLabelValue(labelState, value)
    }
}
