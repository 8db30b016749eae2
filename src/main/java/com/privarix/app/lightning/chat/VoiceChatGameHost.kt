/*
 * Bridges game callbacks to the service: effect and tick sounds are posted to the main looper,
 * while a timeout is stored as the pending event and queued on the game-event channel.
 */
package com.privarix.app.lightning.chat

import android.os.Handler
import com.privarix.app.lightning.LtGames

internal class VoiceChatGameHost(private val service: VoiceChatService) : LtGames.Host {
    override val deferred get() = true
    override fun fx(id: String) { Handler(service.mainLooper).post { if (service.s.sfx) service.sfx.start(id, false) } }
    override fun tick(remaining: Int) { Handler(service.mainLooper).post { service.timerSfx.start("tick:$remaining", false) } }
    override fun stopTick() { Handler(service.mainLooper).post { service.timerSfx.stop() } }
    override fun timeout(event: String) {
        service.pendingEvt = event
        service.gameEvt.trySend(event)
    }
}
