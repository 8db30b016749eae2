/*
 * Callback that writes whatever expanded state the dropdown box requests into the shared
 * activity-menu flag.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class ActExpandedChange(
    private val actExpanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        actExpanded.value = expanded
    }
}
