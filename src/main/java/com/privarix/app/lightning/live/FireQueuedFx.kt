/*
 * Plays each effect id in due at its offset, measured from the call.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

internal suspend fun LiveService.fireQueuedFx(due: List<Pair<Long, String>>) {
                    var cur = 0L; for ((at, id) in due) {
                        // Delays only the gap since the previous entry, so 100 then 250 waits 100
                        // then 150.
                        kotlinx.coroutines.delay(at - cur); cur = at
                        if (!running.get()) continue
                if (s.sfx) LtSfx.playLiveNow(id)
            }
                }
