/*
 * Sets the shared expanded state to false on each call; repeated calls leave it false and change
 * nothing further.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class CollapseMenuAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
