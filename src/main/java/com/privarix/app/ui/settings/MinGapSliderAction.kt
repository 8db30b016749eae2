/*
 * Copies each min-gap slider move into its state only; nothing is written to prefs here.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class MinGapSliderAction(
    private val minGapMs: MutableState<Float>,
) : Function1<Float, Unit> {
    override fun invoke(v: Float) {
        minGapMs.value = v
    }
}
