/*
 * Receives each pause media switch change and copies it first to the switch state, then to the
 * settings property.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Updates the pause media switch and its setting together so the UI matches what is kept.
 */
internal class AssistPauseMediaChange(private val s: LightningSettings, private val asPause: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        asPause.value = p1
        s.assistPauseMedia = p1
    }
}
