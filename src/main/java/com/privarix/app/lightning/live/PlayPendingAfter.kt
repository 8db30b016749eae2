/*
 * After at milliseconds, starts pending real sounds without checking whether the service still
 * runs.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtRealSounds

internal suspend fun LiveService.playPendingAfter(at: Long) {
                kotlinx.coroutines.delay(at)
                LtRealSounds.startPending()
            }
