package com.privarix.app.ui.rule

import N.b0_2

/**
 * Captures group index g; the click records it in pickerGroup.
 */
private class SetPickerGroupAction(private val pickerGroup: b0_2<Int>, private val g: Int) : () -> Unit {
    override fun invoke() {
        setPickerGroup(pickerGroup, g)
    }
}
