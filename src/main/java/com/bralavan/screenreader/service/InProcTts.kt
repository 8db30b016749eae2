package com.bralavan.screenreader.service

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.bralavan.screenreader.core.Core
import java.io.File
import java.io.FileOutputStream

/**
 * In-process eSpeak-ng over JNI. Loading and speech run on one worker
 * HandlerThread per instance. Assets unpack once to filesDir/espeak. Rate maps
 * to eSpeak's wpm scale around the 175 default, clamped to 80..450; pitch maps
 * around the default 50, clamped to 0..99.
 */
class InProcTts(private val c: Context) {

    @Volatile var ok = false
        private set
    /**
     * Urgent-audio priority keeps speech from starving behind other background work.
     */
    private val thread = HandlerThread("fsr-espeak", Process.THREAD_PRIORITY_URGENT_AUDIO)
        .apply { start() }
    private val handler = Handler(thread.looper)

    fun start(): Boolean = handler.post {
        try {
            System.loadLibrary("fsr_espeak")
            val dataDir = File(c.filesDir, "espeak")
            val data = File(dataDir, "espeak-ng-data")
            // phondata serves as the marker of a finished unpack; without it the whole asset tree
            // is copied again.
            if (!File(data, "phondata").isFile) copyAssets("espeak-ng-data", data)
            val r = EspeakNative.init(data.absolutePath)
            // Only a positive init result counts as ready; stop() does nothing until then.
            ok = r > 0
            if (!ok) Log.w(TAG, "init $r")
        } catch (t: Throwable) {
            Log.w(TAG, "load", t)
            ok = false
        }
    }

    fun speak(text: String, isArabic: Boolean) {
        // Cut off current speech and anything still queued before the new text.
        if (ok) EspeakNative.stop()
        handler.removeCallbacksAndMessages(TOKEN)
        // Rate 100 gives 175 wpm and 200 gives 350; integer division runs before the clamp.
        val wpm = (175 * Core.int_("speech_rate", 100) / 100).coerceIn(80, 450)
        val pit = (50 * Core.int_("speech_pitch", 100) / 100).coerceIn(0, 99)
        // Posting with TOKEN lets the next speak or stop drop this utterance while it is still
        // queued.
        handler.postAtTime({
            val voice = if (isArabic) "ar" else "en-us"
            try {
                EspeakNative.speak(voice, text, wpm, pit)
            } catch (t: Throwable) {
                // A failed call must not kill the worker thread.
            }
        }, TOKEN, SystemClock.uptimeMillis())
    }

    fun stop() {
        if (!ok) return
        EspeakNative.stop()
        handler.removeCallbacksAndMessages(TOKEN)
    }

    fun shutdown() {
        stop()
        thread.quitSafely()
    }

    private fun copyAssets(src: String, dst: File) {
        val names = c.assets.list(src)
        // An empty or null listing is read as a file, so leaves are copied and directories
        // recurse.
        if (names.isNullOrEmpty()) {
            dst.parentFile?.mkdirs()
            c.assets.open(src).use { i -> FileOutputStream(dst).use { o -> i.copyTo(o) } }
        } else {
            dst.mkdirs()
            for (n in names) copyAssets("$src/$n", File(dst, n))
        }
    }

    companion object {
        private const val TAG = "FSR.espeak"
        private val TOKEN = Object()
    }
}
