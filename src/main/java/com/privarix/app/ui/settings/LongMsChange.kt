/*
 * Callback that writes each new Float into the shared longMs state.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class LongMsChange(private val longMs: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(p1: Float) {
        longMs.value = p1
    }
}
