package com.privarix.app.ui.rule

import z0.t_2
import z0.v_2

/**
 * Sets the semantics from the current sequence text.
 */
class SequenceCurrentSemantics(private val current: String) : (v_2) -> Unit {
    override fun invoke(semantics: v_2) {
        t_2.e(semantics, current)
        t_2.f(semantics)
    }
}
