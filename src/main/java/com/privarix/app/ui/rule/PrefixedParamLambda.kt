/*
 * Callback that builds the param string from a fixed prefix and an optional user value.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class PrefixedParamLambda(
    private val prefix: String,
    private val param: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Pipes in v become spaces so the only pipe left is the separator: prefix "p" and v "a|b"
        // give "p|a b", and a blank v gives just "p".
        setParam(param, prefix + (if (v.isBlank()) "" else "|" + v.replace("|", " ")))
    }
}
