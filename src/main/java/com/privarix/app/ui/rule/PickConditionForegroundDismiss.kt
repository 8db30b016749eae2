/*
 * Dismiss handler for the foreground-app step; it holds only the pending flag, so the selected app
 * keeps its value afterwards.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class PickConditionForegroundDismiss(
    private val pendingForegroundDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Dismissing clears the pending flag without calling onPick.
     */
    override fun invoke() {
        setPickConditionPendingForeground(pendingForegroundDelegate, false)
    }
}
