package com.privarix.app.ui.rule

import N.b0_2

/**
 * Pushes the dropdown's expanded flag into typeExpandedState.
 */
private class TypeExpandedChanged(private val typeExpandedState: b0_2<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setTypeExpanded(typeExpandedState, it)
    }
}
