/*
 * Forwards each new slider value to setDwellValue for the dwell state; stored preferences are left
 * unchanged.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class DwellMsLambda(
    private val dwellMs: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        setDwellValue(dwellMs, f)
    }
}
