/*
 * Copies each max-gap slider move into its state without persisting it.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class MaxGapSliderAction(
    private val maxGapMs: MutableState<Float>,
) : Function1<Float, Unit> {
    override fun invoke(v: Float) {
        maxGapMs.value = v
    }
}
