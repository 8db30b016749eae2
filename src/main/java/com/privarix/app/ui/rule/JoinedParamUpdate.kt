package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class JoinedParamUpdate(private val suffix: String, private val paramState: MutableState<String>, private val labelState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // "|" separates the value from the suffix, so it is not allowed inside the value
        val sanitized = value.replace("|", " ")
        // With a blank suffix no separator is added; e.g. "a|b" with suffix "x" gives "a b|x".
        setParamValue(paramState, if (suffix.isBlank()) sanitized else sanitized + "|" + suffix)
        // Label keeps the raw value, including any "|".
        setLabelValue(labelState, value)
    }
}
