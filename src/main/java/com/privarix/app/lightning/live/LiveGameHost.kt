package com.privarix.app.lightning.live

import android.os.Handler
import android.os.Looper
import com.privarix.app.lightning.LtGames
import com.privarix.app.lightning.LtSfx

/**
 * The game timer's sounds in a Live session: ticks on the timer's player (from the main looper),
 * the time-up event sent to the model. While the app's voice is saying the model's words the
 * timer waits for the speaker to finish.
 */
internal class LiveGameHost(private val service: LiveService) : LtGames.Host {
    private val main = Handler(Looper.getMainLooper())
    override val deferred get() = service.extSpeaking
    override fun pending(seconds: Int) { service.timerAfterSpeech = true }
    override fun fx(id: String) { if (service.s.sfx) LtSfx.playLiveNow(id) }
    override fun tick(seconds: Int) { main.post { service.playTick(seconds) } }
    override fun stopTick() { main.post { service.stopTimerTick() } }
    override fun timeout(event: String) { service.ws?.send(LiveProto.event(event)) }
}
