package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Mirrors the switch into Compose state and into the settings, so the toggle redraws and the
 * choice is kept.
 */
internal class ViaReaderChange(private val s: LightningSettings, private val via: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        via.value = p1
        s.viaReader = p1
    }
}
