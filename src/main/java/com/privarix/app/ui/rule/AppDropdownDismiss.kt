/*
 * Dismiss callback that closes the app menu by clearing appExpanded.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class AppDropdownDismiss(
    private val appExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        appExpanded.value = false
    }
}
