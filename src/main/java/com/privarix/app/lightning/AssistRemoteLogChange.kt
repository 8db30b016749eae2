/*
 * Receives each remote log switch change and writes it to the switch state and then to the
 * settings property, in that order.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Keeps the remote log switch and its stored setting equal by writing the same flag.
 */
internal class AssistRemoteLogChange(private val s: LightningSettings, private val asRemote: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        asRemote.value = p1
        s.assistRemoteLog = p1
    }
}
