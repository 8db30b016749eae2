package com.privarix.app.edition

import androidx.compose.runtime.MutableState
import com.privarix.app.lightning.LightningSettings

/** Mic cue picker: updates the shown value and persists it. */
internal fun UsageLogCueChanged(
    settings: LightningSettings,
    cue: MutableState<String>,
    ): (String) -> Unit = { c -> cue.value = c; settings.micCue = c }
