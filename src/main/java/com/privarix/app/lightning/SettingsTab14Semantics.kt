package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import z0.t_2

/**
 * Sets semantics on the receiver only through t_2.f; this class adds nothing of its own.
 */
private class SettingsTab14Semantics : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        t_2.f(p1)
    }
}
