package com.privarix.app.ui.rule

import z0.t_2
import z0.v_2

/**
 * Sets the semantics of the add-up control from its label.
 */
class SequenceAddUpSemantics(private val addUp: String) : (v_2) -> Unit {
    override fun invoke(semantics: v_2) {
        t_2.e(semantics, addUp)
    }
}
