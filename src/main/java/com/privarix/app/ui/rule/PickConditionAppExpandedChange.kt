/*
 * Takes any Boolean and hands it to setPickConditionAppExpanded with no check, so both opening and
 * closing go through here.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class PickConditionAppExpandedChange(
    private val appExpandedDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Passes the expanded value straight into the app dropdown's state.
     */
    override fun invoke(value: Boolean) {
        setPickConditionAppExpanded(appExpandedDelegate, value)
    }
}
