/*
 * Speaks command text through LightningVoice and falls back to the phone's Arabic TextToSpeech
 * when Lightning throws. speak runs speakAwait in the background, and a single mutex makes
 * utterances play one after another. The phone engine is created on first fallback and then
 * reused, with texts that arrive before its init callback held in phonePending. stop cancels
 * tracked jobs, drops pending texts and halts phone speech.
 */
package com.privarix.app.roles

import android.content.Context
import android.speech.tts.TextToSpeech
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LightningVoice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * RoleSpeak — نطق الأوامر.
 *
 * - الأوامر تنطق بصوت Lightning أولاً.
 * - لو فشل صوت Lightning: يُنطق النص بصوت الهاتف (TextToSpeech بالعربية).
 * - كل النطق على [Dispatchers.Default].
 * - النطق متسلسل عبر قفل واحد.
 */
object RoleSpeak {

    /**
     * Utterance id passed with every phone speak call.
     */
    private const val UTTER = "fmd60"

    /**
     * Set only when the init listener reports success; until then phone queues text instead of
     * speaking it.
     */
    @Volatile
    private var phoneReady = false

    @Volatile
    private var tts: TextToSpeech? = null

    /**
     * SupervisorJob keeps one failed speaking job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    /**
     * Jobs launched by speak, kept so stop can cancel them; each removes itself when it completes.
     */
    private val jobs = ConcurrentHashMap.newKeySet<Job>()

    // نصوص تنتظر اكتمال تهيئة صوت الهاتف
    private val phonePending: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    private fun phone(context: Context, text: String) {
        val current = tts
        if (current != null) {
            // The engine exists but has not finished initialising, so the text waits for the
            // listener's flush.
            if (!phoneReady) {
                phonePending.add(text)
                return
            }
            try {
                current.speak(text, TextToSpeech.QUEUE_ADD, null, UTTER)
            } catch (_: Exception) {
            }
            return
        }
        // The text is queued before the engine is built so that the init listener's flush includes
        // it.
        phonePending.add(text)
        // The listener cannot reference speech while it is being constructed, so it reads this
        // variable, which is assigned right after.
        var holder: TextToSpeech? = null
        val speech = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                try {
                    holder?.setLanguage(Locale("ar"))
                } catch (_: Exception) {
                }
                phoneReady = true
                // The copy and clear happen under the list's own lock so that a concurrent add is
                // not lost.
                val pending = synchronized(phonePending) {
                    val list = phonePending.toList()
                    phonePending.clear()
                    list
                }
                for (s in pending) {
                    try {
                        holder?.speak(s, TextToSpeech.QUEUE_ADD, null, UTTER)
                    } catch (_: Exception) {
                    }
                }
            } else {
                // On init failure, queued texts are dropped and the engine is forgotten only if it
                // is still current, so a later fallback builds a new one.
                phonePending.clear()
                try {
                    holder?.shutdown()
                } catch (_: Exception) {
                }
                if (tts === holder) {
                    tts = null
                }
            }
        }
        holder = speech
        tts = speech
    }

    fun speak(context: Context, text: String) {
        if (text.isBlank()) return
        val app = context.applicationContext
        val job = scope.launch {
            speakAwait(app, text)
        }
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
    }

    /**
     * ينطق حتى يكتمل أو تنفذ المهلة؛ عند فشل Lightning يُستخدم صوت الهاتف.
     */
    suspend fun speakAwait(context: Context, text: String) {
        if (text.isBlank()) return
        lock.withLock {
            // The result is true if Lightning finished, false if it threw, and null if 30 s
            // passed.
            val ok = withTimeoutOrNull(30_000L) {
                try {
                    val voice = LightningVoice(context, LightningSettings(context))
                    try {
                        voice.speak(text)
                    } finally {
                        try {
                            voice.release()
                        } catch (_: Exception) {
                        }
                    }
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    false
                }
            }
            // Only false triggers the fallback. If Lightning throws after 2 s, the phone speaks;
            // if it is still running at 30 s, nothing more is spoken.
            if (!(ok ?: true)) {
                phone(context, text)
            }
        }
    }

    fun stop() {
        // A copy is taken first, since completing jobs remove themselves from the set.
        val active = jobs.toList()
        for (j in active) {
            try {
                j.cancel()
            } catch (_: Exception) {
            }
        }
        phonePending.clear()
        try {
            tts?.stop()
        } catch (_: Exception) {
        }
    }
}
