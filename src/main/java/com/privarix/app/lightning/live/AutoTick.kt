/*
 * After waiting at milliseconds, starts the timer player on the main thread with key tick:sec, for
 * example tick:5.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtGames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun LiveService.autoTick(scope: CoroutineScope, at: Long, sec: Int) {
                kotlinx.coroutines.delay(at)
                // Skipped if the service stopped during the wait or LtGames reports running.
                if (!running.get() || LtGames.running) return
                scope.launch(Dispatchers.Main) { timerPlayer?.start("tick:$sec", 0.60f, true) }
            }
