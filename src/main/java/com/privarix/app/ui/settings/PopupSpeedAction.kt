/*
 * Sets the shared popup key to "speed", replacing any key already set.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class PopupSpeedAction(
    private val popup: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        popup.value = "speed"
    }
}
