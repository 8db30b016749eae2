package com.privarix.app.ui.rule

import z0.v_2

/**
 * Semantics block that leaves the receiver untouched.
 */
internal object EmptySemantics : (v_2) -> Unit {
    override operator fun invoke(it: v_2) {}
}
