/*
 * Plays effect id at once, only when s.sfx is enabled.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

internal fun LiveService.playFxNow(id: String) {
                    if (s.sfx) LtSfx.playLiveNow(id)
                }
