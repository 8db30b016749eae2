package com.privarix.app.ui.rule

import z0.t_2
import z0.v_2

/**
 * Applies the same single semantics call as variants 2 and 6.
 */
object UiInteractionRoleSemantics9 : (v_2) -> Unit {
    override fun invoke(semantics: v_2) {
        t_2.d(semantics)
    }
}
