package com.privarix.app.lightning

import android.media.MediaPlayer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// Plays one mp3 file and suspends until playback ends.
internal class Mp3Play(
    private val voice: LightningVoice,
    private val file: File,
) {
    /**
     * Releases the player, deletes the clip and resumes the waiting coroutine.
     */
    private fun done(
        player: MediaPlayer,
        cont: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>,
    ) {
        // Release errors are ignored so the clip is still deleted and the coroutine still resumes.
        try { player.release() } catch (_: Exception) { }
        voice.player = null
        file.delete()
        // Completion, error and the catch path can all reach done; isActive keeps resume to once.
        if (cont.isActive) cont.resume(Unit)
    }

    suspend fun run(): Unit = suspendCancellableCoroutine<Unit> { cont ->
        val player = MediaPlayer()
        voice.player = player
        try {
            // Attributes first, then the source, then prepare; playback starts once prepared.
            player.setAudioAttributes(voice.attrs)
            player.setDataSource(file.absolutePath)
            player.setOnCompletionListener { done(player, cont) }
            // Returning true marks the error handled, so the completion listener is not called as
            // well.
            player.setOnErrorListener { _, _, _ -> done(player, cont); true }
            player.setOnPreparedListener { mp ->
                // A stop may have landed while we were preparing - honour it and do not play.
                if (voice.stopped) done(player, cont) else mp.start()
            }
            player.prepareAsync()
        } catch (e: Exception) {
            // A failure while setting up also releases the player and resumes, so the caller never
            // hangs.
            done(player, cont)
        }
        // Cancellation stops the player, then done releases it and deletes the clip.
        cont.invokeOnCancellation { try { player.stop() } catch (_: Exception) { }; done(player, cont) }
    }
}
