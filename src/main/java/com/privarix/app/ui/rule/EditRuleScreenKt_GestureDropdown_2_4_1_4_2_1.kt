package com.privarix.app.ui.rule

import N.b0_2
import com.privarix.app.data.model.GestureType

internal class EditRuleScreenKt_GestureDropdown_2_4_1_4_2_1(
    private val onSelect: (GestureType) -> Unit,
    private val gesture: GestureType,
    private val expandedDelegate: b0_2<Boolean>,
) : () -> Unit {
    /**
     * Reports the chosen gesture first and then collapses the dropdown.
     */
    override fun invoke() {
        onSelect(gesture)
        setGestureDropdownExpanded(expandedDelegate, false)
    }
}
