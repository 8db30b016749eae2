/*
 * After at milliseconds, switches the ambience to cue sc on the main thread when sound effects are
 * enabled.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun LiveService.fireCueNow(scope: CoroutineScope, at: Long, sc: String) {
                        kotlinx.coroutines.delay(at)
                        // running is checked again after the delay, since the service may have
                        // stopped meanwhile.
                        if (!running.get()) return
                        if (s.sfx) scope.launch(Dispatchers.Main) { LtSfx.ambience?.set(sc) }
                    }
