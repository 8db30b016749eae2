package com.privarix.app.ui.rule

import z0.t_2
import z0.v_2

/**
 * Sets the semantics of the add-down control from its label.
 */
class SequenceAddDownSemantics(private val addDown: String) : (v_2) -> Unit {
    override fun invoke(semantics: v_2) {
        t_2.e(semantics, addDown)
    }
}
