/*
 * Holds only the expanded-state reference and passes false to setPickConditionAppExpanded with it,
 * leaving the pending flag alone.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class PickConditionAppDismiss(
    private val appExpandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Collapses the app list without changing the selected app.
     */
    override fun invoke() {
        setPickConditionAppExpanded(appExpandedDelegate, false)
    }
}
