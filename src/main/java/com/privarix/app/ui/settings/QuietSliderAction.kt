/*
 * Copies each quiet-time slider move into its state without saving it.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class QuietSliderAction(
    private val quietMs: MutableState<Float>,
) : Function1<Float, Unit> {
    override fun invoke(v: Float) {
        quietMs.value = v
    }
}
