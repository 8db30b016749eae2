package com.privarix.app.lightning

import android.content.ComponentName
import java.util.Locale

/**
 * Speech-recognition helpers: detects trampoline/proxy recognizer components, ranks the available
 * recognizers, and provides small pure helpers for the listen flow.
 */
object LtHeard {

    const val NO_MATCH = 7
    const val SPEECH_TIMEOUT = 6

    /** Components that only forward to another recognizer (trampolines, proxies, automation apps). */
    fun isTrampoline(name: ComponentName): Boolean {
        val pkg = name.packageName.lowercase(Locale.ROOT)
        val cls = name.className.lowercase(Locale.ROOT)
        return cls.contains("trampoline") || cls.contains("proxy") ||
            pkg.contains("macrodroid") || pkg.contains("tasker") || pkg.contains("automate") ||
            cls.contains("interceptor")
    }

    /** Preference score for an available recognizer: Google app > Google TTS > Honor/Huawei >
     *  Samsung voice > other Google > anything else. Trampolines score -100. */
    fun scoreRecognizer(name: ComponentName, arabic: Boolean = true): Int {
        // -100 keeps trampolines below every real recognizer, but they still appear in the
        // ranking.
        if (isTrampoline(name)) return -100
        return when (name.packageName) {
            "com.google.android.googlequicksearchbox" -> 100
            "com.google.android.tts" -> 90
            else -> when {
                name.packageName.contains("hihonor") || name.packageName.contains("huawei") -> 80
                name.packageName.contains("samsung") && name.packageName.contains("voice") -> 60
                // Android System Intelligence ranks last when [arabic] is set.
                name.packageName == "com.google.android.as" -> if (arabic) -1 else 30
                // Checked after the more specific Google packages above, since those names also
                // contain "google".
                name.packageName.contains("google") -> 40
                else -> 20
            }
        }
    }

    /** [services] except our own package (and Android System Intelligence when [arabic]), best score first. */
    fun rankRecognizers(own: String, services: List<ComponentName>, arabic: Boolean = true): List<ComponentName> =
        services
            .filter { it.packageName != own }
            .filterNot { arabic && it.packageName == "com.google.android.as" }
            .sortedByDescending { scoreRecognizer(it, arabic) }

    fun pickRecognizer(own: String, services: List<ComponentName>, arabic: Boolean = true): ComponentName? =
        rankRecognizers(own, services, arabic).firstOrNull()

    // ─── Pure helpers for the adaptive listen flow ───

    /** SpeechRecognizer error codes worth one more try (7=NO_MATCH, 6=SPEECH_TIMEOUT, 3=AUDIO,
     *  5=CLIENT, 8=RECOGNIZER_BUSY, 11=SERVER_DISCONNECTED), unless [authish] is set. */
    fun retryable(code: Int, authish: Boolean): Boolean =
        !authish && code in setOf(7, 6, 3, 5, 8, 11)

    /** ERROR_LANGUAGE_NOT_SUPPORTED(12) / ERROR_LANGUAGE_UNAVAILABLE(13). */
    fun isLangUnsupported(code: Int): Boolean = code == 12 || code == 13

    /** Transient STT errors tied to the recognizer engine. */
    fun isRetryableStt(code: Int): Boolean = code in setOf(5, 8, 11, 12, 13) // CLIENT, BUSY, SERVER_DISCONNECTED, LANGUAGE_*

    /** BCP-47 priority chain, deduped, null-terminated: preferred → "ar" when the tag starts with "ar"
     *  but is not "ar" → "ar-AE"/"ar" if no tag → null (service default). */
    fun langChain(preferred: String?): List<String?> {
        val tag = preferred?.trim().orEmpty()
        val out = mutableListOf<String?>()
        if (tag.isNotEmpty()) out += tag
        // Tags like "arn" also start with "ar" and get "ar" added.
        if (tag.startsWith("ar") && tag != "ar") out += "ar"
        if (tag.isEmpty()) { out += "ar-AE"; out += "ar" }
        out += null // last resort: engine default
        // distinct() drops a repeated "ar" when the preferred tag is exactly "ar". Example:
        // "ar-SA" gives ["ar-SA", "ar", null]; blank or null gives ["ar-AE", "ar", null].
        return out.distinct()
    }

    /** Keep the best heard text across retries: a blank [new] keeps [old], and so does a [new] that is a
     *  shorter prefix of [old]; otherwise the trimmed [new] wins. */
    fun better(old: String, new: String): String {
        val n = new.trim()
        // A shorter prefix of old, e.g. old "turn on wi", new "turn on", keeps the longer old
        // text. A different shorter text still replaces it.
        return if (n.isEmpty() || (n.length < old.length && old.startsWith(n))) old else n
    }

    /** The first non-blank of [reference] and [heard], trimmed; null if both are blank. */
    fun resolve(reference: String?, heard: String?): String? {
        // reference wins even when heard is non-blank.
        if (!reference.isNullOrBlank()) return reference.trim()
        if (!heard.isNullOrBlank()) return heard.trim()
        return null
    }

    /** Detects all-zero 16-bit PCM: silenced after ≥[minFrames] fed frames with no non-zero
     *  byte pair ever seen. */
    class SilenceProbe(private val minFrames: Int = 40) {
        @Volatile var frames = 0; private set
        @Volatile var anySignal = false; private set
        fun feed(buf: ByteArray, n: Int) {
            // Once any signal is seen, frames stops counting and silenced stays false for good.
            if (anySignal) return
            var i = 0
            // Reads whole 16-bit samples; an odd trailing byte at n-1 is ignored.
            while (i + 1 < n) {
                if (buf[i] != 0.toByte() || buf[i + 1] != 0.toByte()) { anySignal = true; return }
                i += 2
            }
            // Counts only buffers that were entirely zero; buffers under 2 bytes still count.
            frames++
        }
        val silenced: Boolean get() = !anySignal && frames >= minFrames
    }
}
