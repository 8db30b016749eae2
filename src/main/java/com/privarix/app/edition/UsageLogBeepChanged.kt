package com.privarix.app.edition

import androidx.compose.runtime.MutableState
import com.privarix.app.lightning.LightningSettings

/** Mic beep toggle: updates the shown value and persists it. */
internal fun UsageLogBeepChanged(
    settings: LightningSettings,
    beep: MutableState<Boolean>,
    ): (Boolean) -> Unit = { on -> beep.value = on; settings.micBeep = on }
