package com.privarix.app.lightning

import android.content.Context

@Volatile
private var fxFallback: LtSfx.Player? = null

/**
 * Unsynchronized lazy init: concurrent first calls may each build a Player, keeping whichever
 * writes last.
 */
fun fallbackPlayer(c: Context): LtSfx.Player =
    fxFallback ?: LtSfx.Player(c, false).also { fxFallback = it }
