package com.privarix.app.ui.rule

import z0.t_2
import z0.v_2

/**
 * Semantics block that forwards the receiver unchanged to t_2.d.
 */
internal object ConditionDisabledSemantics : (v_2) -> Unit {
    override operator fun invoke(p: v_2) {
        t_2.d(p)
    }
}
