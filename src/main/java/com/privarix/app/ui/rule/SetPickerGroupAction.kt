/*
 * Click handler that records group g as the picker's target through setPickerGroup.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class SetPickerGroupAction(private val pickerGroup: MutableState<Int>, private val g: Int) : () -> Unit {
    override fun invoke() {
        setPickerGroup(pickerGroup, g)
    }
}
