/*
 * Sets the shared popup key to "volume", replacing any key already set.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class PopupVolumeAction(
    private val popup: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        popup.value = "volume"
    }
}
