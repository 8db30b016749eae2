/*
 * Dropdown-dismiss callback that collapses the activity menu by clearing its shared flag.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class ActDismiss(private val actExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        actExpanded.value = false
    }
}
