/*
 * Stops the timer player if there is one; does nothing when it is null.
 */
package com.privarix.app.lightning.live

internal fun LiveService.stopTimerTick() { timerPlayer?.stop() }
