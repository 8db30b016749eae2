package com.privarix.app.edition

import android.content.Context
import android.content.Intent
import com.privarix.app.shortcuts.SoundCreditsActivity

/** Opens the sound credits screen. */
internal fun UsageLogSoundCredits(ctx: Context): () -> Unit = { ctx.startActivity(Intent(ctx, SoundCreditsActivity::class.java)) }
