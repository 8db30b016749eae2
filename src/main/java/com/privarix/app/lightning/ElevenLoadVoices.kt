/*
 * Suspending loader that asks the controller for voices, passes the returned message to onMsg,
 * then publishes the returned string pairs to voices.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

class ElevenLoadVoices(
    private val ctl: LightningController,
    private val onMsg: (String) -> Unit,
    private val voices: MutableState<List<Pair<String, String>>>
) {
    suspend fun run() {
        val (message, voiceList) = ctl.loadVoices("")
        onMsg(message)
        voices.value = voiceList
    }
}
