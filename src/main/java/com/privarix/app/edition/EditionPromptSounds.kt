package com.privarix.app.edition

import com.privarix.app.lightning.LtSfx
import com.privarix.app.lightning.LtTools

/** Runs the lightning prompt sound and tool functions at app start. */
internal fun EditionPromptSounds(): () -> Unit = { LtSfx.prompt(true, false, true); LtTools.functions() }
