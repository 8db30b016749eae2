/*
 * Starts the timer player with key tick:sec, 0.45f and false; does nothing without a player.
 */
package com.privarix.app.lightning.live

internal fun LiveService.playTick(sec: Int) { timerPlayer?.start("tick:$sec", 0.45f, false) }
