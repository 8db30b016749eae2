package com.bralavan.screenreader.service

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Handler
import android.util.Log
import com.bralavan.screenreader.core.Core

/**
 * Watches the system's active audio recordings (AudioManager
 * AudioRecordingCallback) and mutes Sounds via [Sounds.micMuted] when
 * MicPolicy says so.
 *
 * Gated by the mute_on_mic Core pref.
 */
class MicWatch(
    private val c: Context,
    private val h: Handler,
    private val onChange: (Boolean) -> Unit
) {
    private val am = c.getSystemService(AudioManager::class.java)
    private var registered = false

    /**
     * Only the number of active recordings is used, not their sources; a null list counts as zero.
     */
    private val cb = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
            update(configs?.size ?: 0)
        }
    }

    private fun set(muted: Boolean) {
        // The early return keeps onChange from firing when the state is unchanged.
        if (Sounds.micMuted == muted) return
        Sounds.micMuted = muted
        onChange(muted)
    }

    private fun update(activeRecordings: Int) {
        set(MicPolicy.shouldMute(Core.get("mute_on_mic") == "1", activeRecordings, Lightning.active))
    }

    /** Re-evaluate the mute state from the current active recordings. */
    fun refresh() {
        // Without a registered callback no later change could unmute, so sounds are never left
        // muted.
        if (!registered) { set(false); return }
        val count = try { am.activeRecordingConfigurations.size } catch (_: Throwable) { 0 }
        update(count)
    }

    fun start() {
        if (registered) return
        // registered is only set after a successful registration, so stop() unregisters only what
        // was actually added.
        try { am.registerAudioRecordingCallback(cb, h); registered = true } catch (t: Throwable) {
            Log.w("FSR.Mic", "register", t)
        }
        // Evaluates current recordings at once, since the callback fires only on later changes.
        refresh()
    }

    fun stop() {
        if (registered) try { am.unregisterAudioRecordingCallback(cb) } catch (_: Throwable) {}
        registered = false
        set(false)   // never leave sounds silenced behind us
    }

    /** Watch only while mute_on_mic is on and fast mode is off; otherwise stop. */
    fun sync() {
        // Any fast_mode value other than "0", including none, stops the watcher.
        if (Core.get("mute_on_mic") == "1" && Core.get("fast_mode") == "0") start() else stop()
    }
}
