/*
 * Applies a chosen voice id: sets engineId and settings.voice, shows the controller's engine name
 * for it in msg, then calls warmVoice.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

class SettingsTabVoiceChange(
    private val settings: LightningSettings,
    private val ctl: LightningController,
    private val engineId: MutableState<String>,
    private val msg: MutableState<String>
) : (String) -> Unit {
    override fun invoke(s: String) {
        engineId.value = s
        settings.voice = s
        msg.value = ctl.engineName(s)
        ctl.warmVoice()
    }
}
