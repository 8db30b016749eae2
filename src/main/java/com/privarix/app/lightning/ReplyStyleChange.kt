/*
 * Callback for the reply style picker; rStyle is updated before replyStyle in settings, both with
 * the same string.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * The reply style string goes unchanged to the screen state and the stored setting alike.
 */
internal class ReplyStyleChange(private val s: LightningSettings, private val rStyle: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        rStyle.value = p1
        s.replyStyle = p1
    }
}
