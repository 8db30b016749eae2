package com.bralavan.screenreader.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.bralavan.screenreader.core.Core

/**
 * Mirrors the media volume onto the accessibility stream while the speech
 * channel is MEDIA_A11Y, by listening for volume changes.
 */
class VolumeMirror(private val c: Context) {
    private val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var on = false
    private val rx = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // A missing stream extra counts as a possible media change and still triggers a sync.
            val st = i?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) ?: -1
            if (st == -1 || st == AudioManager.STREAM_MUSIC) sync()
        }
    }

    /** Unregisters the volume receiver if it is registered. */
    fun release() {
        if (!on) return
        runCatching { c.unregisterReceiver(rx) }
        on = false
    }

    /** Sets the accessibility stream to the same fraction of its range as the media stream. */
    fun sync() {
        runCatching {
            val mMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val tMax = am.getStreamMaxVolume(AudioManager.STREAM_ACCESSIBILITY).coerceAtLeast(1)
            // Scaled by range ratio: media 7 of 15 with accessibility max 15 gives 7; media 5 of
            // 10 with max 15 rounds 7.5 to 8.
            val v = Math.round(am.getStreamVolume(AudioManager.STREAM_MUSIC) * tMax / mMax.toFloat())
            // Writing only on a difference keeps repeated broadcasts from issuing redundant volume
            // writes.
            if (am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY) != v)
                am.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, v, 0)
        }.onFailure { Log.w("FSR.Volume", "sync", it) }
    }

    fun update() {
        val on = AudioChannel.of(Core.get("speech_channel")) == AudioChannel.MEDIA_A11Y
        if (on && !this.on) runCatching {
            val f = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
            // From API 33 a receiver flag is required; exported so system volume broadcasts reach
            // it.
            if (Build.VERSION.SDK_INT >= 33) c.registerReceiver(rx, f, Context.RECEIVER_EXPORTED)
            else c.registerReceiver(rx, f)
            this.on = true
        }.onFailure { Log.w("FSR.Volume", "register", it) }
        else if (!on && this.on) runCatching { c.unregisterReceiver(rx) }.also { this.on = false }
        if (on) sync() /* align the accessibility level with the media level now */
    }
}
