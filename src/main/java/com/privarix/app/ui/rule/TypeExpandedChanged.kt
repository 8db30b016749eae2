/*
 * Expansion callback for the type menu that stores each new expanded flag in typeExpandedState.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class TypeExpandedChanged(private val typeExpandedState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setTypeExpanded(typeExpandedState, it)
    }
}
