/*
 * Click handler for the custom-sequence menu item: it writes false to the shared expanded state
 * and then runs the no-argument callback it was given.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class GestureDropdownCustomClick(
    private val onCustomSequence: () -> Unit,
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dropdown is collapsed before the custom-sequence callback runs, so the menu is
        // already closing when that callback takes over.
        setGestureDropdownExpanded(expandedDelegate, false)
        onCustomSequence()
    }
}
