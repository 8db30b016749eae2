/*
 * Click handler bound to one GestureType: when invoked it passes that gesture to onSelect and
 * writes false to the dropdown's shared expanded state.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.GestureType

internal class GestureDropdownItemClick(
    private val onSelect: (GestureType) -> Unit,
    private val gesture: GestureType,
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reports the chosen gesture first and then collapses the dropdown.
     */
    override fun invoke() {
        onSelect(gesture)
        setGestureDropdownExpanded(expandedDelegate, false)
    }
}
