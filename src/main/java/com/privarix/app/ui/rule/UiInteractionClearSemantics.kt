package com.privarix.app.ui.rule

import z0.v_2

/**
 * Adds no semantics properties for the clear control.
 */
object UiInteractionClearSemantics : (v_2) -> Unit {
    override fun invoke(semantics: v_2) = Unit
}
