package com.privarix.app.ui.home

import N.b0_2

internal class RulesDeleteDismiss(private val deletingDelegate: b0_2) : () -> Unit {
    override fun invoke() {
        // Clears the pending rule without calling any delete callback.
        RulesListKtInvokeLambda7(deletingDelegate, null)
    }
}
