/*
 * Callback for the sound effects switch; sfxOn changes first, then sfx in settings, both to the
 * argument.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Updates the sound effects switch and its stored setting together with one value.
 */
internal class SfxChange(private val s: LightningSettings, private val sfxOn: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        sfxOn.value = p1
        s.sfx = p1
    }
}
