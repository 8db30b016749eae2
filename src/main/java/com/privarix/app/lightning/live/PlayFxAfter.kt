/*
 * Plays effect id after left plus 150 milliseconds, so left 200 waits 350, if still running and
 * sfx is enabled.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

internal suspend fun LiveService.playFxAfter(left: Long, id: String) {
                                        kotlinx.coroutines.delay(left + 150)
                                        if (!running.get()) return
                            if (s.sfx) LtSfx.playLiveNow(id)
                        }
