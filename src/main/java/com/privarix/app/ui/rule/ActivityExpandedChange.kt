/*
 * Callback that copies the requested expanded flag into appExpanded, which opens or closes
 * whichever menu reads that state.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class ActivityExpandedChange(
    private val appExpanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        appExpanded.value = expanded
    }
}
