package com.privarix.app.edition

import android.content.Context
import com.privarix.app.lightning.LightningSettings

/** Reads the lightning privacy flag; false if it can't be read. */
internal fun EditionPrivacyMode(ctx: Context): Boolean = try { LightningSettings(ctx).privacyMode } catch (_: Throwable) { false }
