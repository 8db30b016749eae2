/*
 * Plays one audio item at a time through a MediaPlayer that is created on play and released on
 * stop. play always stops the previous player first, and a finished track stops itself through the
 * completion listener.
 */
package com.bralavan.screenreader.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/** Plays the audio file focused in the import list, one at a time. */
internal class PreviewPlayer(private val c: Context) : FocusPreview.Player<AudioItem> {

    private var player: MediaPlayer? = null

    override fun play(item: AudioItem) {
        stop()
        // Any failure while setting up or starting leaves player null, so nothing plays and a
        // later stop does nothing.
        player = try {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                setDataSource(c, item.uri)
                setOnCompletionListener { stop() }
                prepare()
                start()
            }
        } catch (_: Throwable) {
            null
        }
    }

    override fun stop() {
        val p = player ?: return
        player = null
        try { p.stop() } catch (_: Throwable) {}
        p.release()
    }

    companion object {
        @JvmStatic
        fun stopPlayer(p: PreviewPlayer) = p.stop()
    }
}
