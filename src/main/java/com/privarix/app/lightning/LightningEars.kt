package com.privarix.app.lightning

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import com.privarix.app.roles.assist.AssistLog
import com.privarix.app.roles.assist.AssistMediaHold

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ears: a [SpeechRecognizer] listen primitive. Walks the ranked recognizer
 * chain, optionally feeds its own mic pipe, and restarts silently while the
 * pre-speech window is still open.
 */
class LightningEars(private val c: Context) {

    sealed class Heard {
        data class Text(val text: String) : Heard()
        data class Error(val code: Int) : Heard()
        object Unavailable : Heard()
    }

    private var rec: SpeechRecognizer? = null
    /** Own mic pipe feeding the live recognizer; null when the recognizer uses its own mic. */
    private var pipe: LtMicPipe? = null

    /** One-shot "onReadyForSpeech metrics logged" flag for the current listen. */
    @Volatile private var readyLogged = false

    // Pre-speech window size and the time it opened (onReadyForSpeech); 0 = not ready yet.
    @Volatile private var winMs = 8000L
    @Volatile private var winStart = 0L
    @Volatile private var listenGen = 0
    @Volatile private var committedGen = -1

    // Per-listen timing, reported once the recognizer is ready.
    @Volatile private var startedAt = 0L          // first startListening of this listen
    @Volatile private var listenCallAt = 0L       // listen() call time
    @Volatile private var lastCueWait = 0L        // cue wait before the recognizer starts
    @Volatile private var lastHintsMs = 0L        // hints load time for this listen
    @Volatile private var lastChainMs = 0L        // chain lookup time for this listen
    @Volatile private var lastReady = false
    // Biasing strings passed to the recognizer intent.
    @Volatile private var bias: List<String> = emptyList()
    @Volatile private var lastHadPartial = false   // any partial text seen in the last attempt
    @Volatile private var lastSilenced = false     // the own pipe reported being silenced

    @Volatile
    private var cancelledGen = -1

    /** Set by the caller to keep the own mic source off for this instance. */
    @Volatile var silencedHere = false

    fun available(): Boolean =
        try { SpeechRecognizer.isRecognitionAvailable(c) } catch (_: Throwable) { false }

    /** On-device recognition available (API 31+). */
    fun onDeviceOk(): Boolean =
        if (Build.VERSION.SDK_INT >= 31) try { SpeechRecognizer.isOnDeviceRecognitionAvailable(c) }
        catch (_: Throwable) { false } else false

    /**
     * Listen once, restarting silently on errors that land inside the
     * pre-speech window. Returns Heard.Error(-100) when the window logic asks
     * for a fallback.
     */
    suspend fun listen(lang: String?, onPartial: (String) -> Unit = {}): Heard { listenGen++
        val seq = listenGen
        val veryF = clock()
        // If reading the settings fails, the legacy flags keep whatever values they last had.
        try { val settings = LightningSettings(c); LtListenWindow.legacy = settings.sttPrespLegacy; LtMicStart.legacy = settings.sttParallelLegacy } catch (_: Exception) {}
        LtLat.mark("listen_call")
        // Let the cue finish before the recognizer starts when required.
        if (LtMicStart.waitBeforeRecognizer(ownSource())) LtMicCue.awaitEnd(500)
        val cueWait = clock() - veryF
        val settingsHop = clock()
        winMs = LtListenWindow.preSpeechMs()
        // winStart is reset only here, not per attempt, so the pre-speech window spans every
        // restart of one listen() call.
        winStart = 0L; startedAt = 0L; readyLogged = false
        listenCallAt = veryF; lastCueWait = cueWait; lastHintsMs = 0L; lastChainMs = 0L
        var budgetlessFails = 0
        var restarts = 0
        var lastEnd = clock()
        var r = listenCoreOnce(lang, onPartial, seq)

        while (true) {
            val endT = clock()
            // Any non-error result (Text or Unavailable) ends the listen at once; only errors go
            // through the window decision.
            val res = r as? Heard.Error ?: return r
            // Measured from the first ready of this listen, so silent restarts use up the same
            // window rather than opening a new one.
            val since = if (winStart > 0) endT - winStart else endT - settingsHop // elapsed since ready (or since arming if never ready)
            // Count quick failures that never reached ready.
            if (!lastReady && endT - lastEnd < 250L) budgetlessFails++ else budgetlessFails = 0
            val act = LtListenWindow.decideWithBudgets(res.code, since, restarts, lastHadPartial, budgetlessFails)
            // A newer, cancelled or committed listen must not reopen the mic.
            val superseded = seq != listenGen || cancelledGen == seq || committed(seq)
            // Restart only when the window logic asks for it and this generation is still the
            // live, uncancelled, uncommitted one.
            if (act == LtListenWindow.Act.RESTART && !superseded) {
                restarts++
                LtUsage.add("stt", "error ${res.code} at +${endT - settingsHop} ms ready=$lastReady no words yet -> silent restart $restarts/3 (${LtListenWindow.preSpeechMs() - since} ms of the window left)")
                AssistLog.mark("stt_presp_restart n=$restarts code=${res.code} since_ready=$since")
                lastEnd = clock()
                r = listenCoreOnce(lang, onPartial, seq)
                continue
            }
            LtUsage.add("stt", "error ${res.code} at +${endT - settingsHop} ms ready=$lastReady -> $act${if (LtListenWindow.legacy) " (legacy, no restart)" else " (restarts=$restarts, window ${winMs/1000}s)"}")
            // FALLBACK is reported as the -100 sentinel; any other action returns the attempt's
            // own error code.
            return if (act == LtListenWindow.Act.FALLBACK) Heard.Error(-100) else r
        }
    }

    /**
     * One listen attempt with recognizer fallback: walk the ranked service
     * chain until one yields a transcript or a non-retryable error.
     */
    private suspend fun listenCoreOnce(
        lang: String?, onPartial: (String)->Unit = {}, seq: Int = -1,
    ): Heard {
        // Recognizer bias hints: read inline, or off-main in legacy mode.
        val hop1 = System.currentTimeMillis()
        bias = if (!LtMicStart.legacy) try { LtStt.hintsNow(c) } catch (_: Exception) { emptyList() }
               else withContext(kotlinx.coroutines.Dispatchers.IO) {
                   try { LtStt.hints(c) } catch (_: Exception) { emptyList() }
               }
        val hop2 = System.currentTimeMillis()
        // Only the first attempt's timings are kept, with 0 meaning "not measured yet"; a real 0
        // ms reading would be overwritten by a later attempt.
        if (lastHintsMs == 0L) lastHintsMs = hop2 - hop1
        val arabic = lang?.startsWith("ar", ignoreCase = true) == true
        val chain = chainCached(arabic)
        if (lastChainMs == 0L) lastChainMs = System.currentTimeMillis() - hop2
        AssistLog.mark("recognizer_chain=" + chain.joinToString(">"){it?.flattenToString()?:"default"})
        if (chain.isEmpty()) {
            // No ranked service: fall back to the plain recognizer while one is available.
            if (!available() && !onDeviceAvailable()) return Heard.Unavailable
            // On-device is used only when the standard recognizer is unavailable and the language
            // is not Arabic.
            return once(lang, onDevice = !(available() || arabic), onPartial)
        }
        var last: Heard = Heard.Unavailable
        for ((i, svc) in chain.withIndex()) {
            AssistLog.mark("try_recognizer[$i]=${svc?.flattenToString()?:"default"}")
            try { AssistLog.setRecognizerPkg(svc?.flattenToString()?:"default") } catch (_:Exception) {}
            last = onceWith(lang, svc, onPartial)
            if (last is Heard.Text) return last
            // The listen was already committed: don't try another service.
            if (committed(seq)) return last
            // Only hop to the next service on retryable errors.
            val e = last as? Heard.Error ?: return last
            if (!LtHeard.isRetryableStt(e.code)) return last
            AssistLog.mark("stt_err_${e.code}_fallback_next")
            LtUsage.add("stt","retryable err ${e.code} on ${svc?.packageName}: try next")
        }
        // Reached only when every service failed with a retryable error; the caller sees the last
        // one.
        return last
    }

    private fun onDeviceAvailable(): Boolean = Build.VERSION.SDK_INT >= 31 &&
        runCatching{SpeechRecognizer.isOnDeviceRecognitionAvailable(c)}.getOrDefault(false)

    /**
     * The ranked chain always uses a regular recognizer, never the on-device one.
     */
    private suspend fun onceWith(lang: String?, forceCn: ComponentName?, onPartial: (String) -> Unit): Heard =
        listenOnce(lang, false, onPartial, ownSource(), forceCn)

    private fun ownSource(): Boolean =
        Build.VERSION.SDK_INT >= 33 && !LtMute.keepBeep && ownSourceOk && !silencedHere

    private suspend fun once(lang: String?, onDevice: Boolean, onPartial:(String)->Unit): Heard {
        val own = ownSource()
        if (!own) return listenOnce(lang, onDevice, onPartial, false, realRecognizer(lang))
        // Own mic source first. A quick refusal before any partial text turns it
        // off for the process and redoes this listen with the recognizer's mic.
        val started = System.currentTimeMillis()
        var sawAudio = false
        // sawAudio is set by the partial-text callback, so it means "got partial text", not "got
        // audio".
        val res = listenOnce(lang, onDevice, { sawAudio = true; onPartial(it) }, true, realRecognizer(lang))
        if (res is Heard.Error && !sawAudio)
            // The 2500 ms limit separates an up-front refusal from an error after real listening.
            // ownSourceOk lives in the companion, so this turns the own source off for every
            // instance in the process.
            if (res.code in OWN_REFUSED && System.currentTimeMillis() - started < 2500) {
                ownSourceOk = false
                LtUsage.add("stt","own mic source refused (error ${res.code}): recognizer mic + muted beeps")
                return listenOnce(lang, onDevice, onPartial, false, realRecognizer(lang))
            }
        return res
    }

    private suspend fun listenOnce(lang: String?, onDevice: Boolean, onPartial:(String)->Unit,
        own0: Boolean, forceCn: ComponentName? = null,
    ): Heard = withContext(kotlinx.coroutines.Dispatchers.Main) {
        val own = own0
        // Without the own pipe, wait for the cue to end before opening the recognizer mic.
        if (!own) LtMicCue.awaitEnd()
        // Frees the previous recognizer and pipe before a new pipe claims the mic.
        cancelRec()
        val p = if (own) try { LtMicPipe(c).also { it.start() } } catch (e: Exception) {
            LtUsage.add("stt", "own mic: ${e.javaClass.simpleName}"); null } else null
        pipe = p
        // current is shared across instances, so this also tears down a recognizer started by
        // another instance.
        current?.run { try { cancel(); destroy() } catch (_: Exception) {} }; current = null
        lastReady = false
        val arabic = lang?.startsWith("ar", ignoreCase = true) == true
        val r = try {
            when {
                forceCn != null -> SpeechRecognizer.createSpeechRecognizer(c, forceCn)
                onDevice && !arabic && Build.VERSION.SDK_INT >= 31 ->
                    SpeechRecognizer.createOnDeviceSpeechRecognizer(c)
                else -> {
                    val cn = realRecognizer(lang)
                    if (cn != null) SpeechRecognizer.createSpeechRecognizer(c, cn) ?: SpeechRecognizer.createSpeechRecognizer(c)
                    else SpeechRecognizer.createSpeechRecognizer(c)
                }
            }
        } catch (_: Throwable) { return@withContext Heard.Error(SpeechRecognizer.ERROR_CLIENT) }
        rec = r; current = r
        try { val effCn = forceCn ?: realRecognizer(lang); AssistLog.setRecognizerPkg(effCn?.flattenToString() ?: "default") } catch (_:Exception) {}

        var best = ""; lastHadPartial = false; lastSilenced = false
        // Hard 25 s cap on one attempt; on timeout the block below cleans up and reports a speech
        // timeout.
        withTimeoutOrNull(25000) { suspendCancellableCoroutine<Heard> { cont ->
            var speechSeen = false
            val mainH = android.os.Handler(android.os.Looper.getMainLooper())
            // Safe to reach more than once: resume is guarded by isActive and the cleanup calls
            // tolerate repeats.
            fun finish(res: Heard) {
                // A timeout or no-match after partial text still counts as heard.
                val out = if (res is Heard.Error && (res.code == SpeechRecognizer.ERROR_NO_MATCH ||
                              res.code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) && best.isNotBlank())
                    Heard.Text(best.trim()) else res
                // Recorded before close so the probe state is read while the pipe is still open.
                if (p != null && p.probe.silenced) lastSilenced = true
                if (p == null) LtMute.end()
                p?.close(); if (pipe===p) pipe = null          // release the mic before resuming
                if (cont.isActive) cont.resume(out)
                try { r.destroy() } catch (_: Exception) {}
                if (rec === r) rec = null
            }
            // Ends the listen when the pre-speech window passes without any speech.
            val quiet = Runnable { if (!speechSeen && cont.isActive) {
                LtUsage.add("stt","${winMs/1000}s quiet after ready (no speech)"); finish(Heard.Error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) } }
            fun cancelQuiet() { mainH.removeCallbacks(quiet) }
            fun noteVoice() { if (!speechSeen) { speechSeen = true; cancelQuiet() } }
            r.setRecognitionListener(object: RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    AssistLog.mark("onReadyForSpeech")
                    lastReady = true; micReadyAt = System.currentTimeMillis(); AssistLog.mark("ready_for_speech")
                    // Only the first ready of a listen sets winStart; later restarts pass both the
                    // original start and now so the quiet timer covers only what is left of the
                    // window.
                    val now = clock(); if (winStart == 0L) winStart = now
                    cancelQuiet()
                    mainH.postDelayed(quiet, LtListenWindow.quietDelay(winStart, now, winMs))
                    if (!readyLogged) { readyLogged = true
                        val rmsR = LtLat.mark("ready_for_speech")
                        val startedRec = if (startedAt>0) now-startedAt else -1L  // rec.startListening -> ready
                        // listen-call -> ready
                        val total = if (listenCallAt>0) now-listenCallAt else -1L
                        LtUsage.add("stt","mic_ready ${LtLat.base()}->ready=${rmsR}ms listen->ready=${total}ms (cue_wait=${lastCueWait} hints=${lastHintsMs} chain=${lastChainMs} start->ready=${startedRec}) pipe=${p!=null} window=${winMs/1000}s") }
                }
                override fun onBeginningOfSpeech() {
                    noteVoice()
                    AssistLog.mark("beginning_of_speech")
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    if (partialResults == null) return
                    try {
                        val s = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        // best keeps the merged partial text so that a later no-match or timeout
                        // can still return it.
                        if (s != null && s.isNotBlank()) { noteVoice(); best = LtHeard.better(best, s); lastHadPartial = true
                            AssistLog.audioHint(s.length)
                            onPartial(s) }
                    } catch (_: Exception) {}
                }
                override fun onResults(results: Bundle?) {
                    cancelQuiet()
                    val txt = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    // A null from resolve, with neither final nor partial text usable, is reported
                    // as no match.
                    val got = LtHeard.resolve(txt, best)
                    finish(if (got != null) Heard.Text(got) else Heard.Error(SpeechRecognizer.ERROR_NO_MATCH))
                }
                override fun onError(error: Int) { cancelQuiet(); AssistLog.noteError(error); finish(Heard.Error(error)) }
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {                     // peak input level
                    // A negative AssistLog.rms means no level yet this listen; after the first
                    // sample it only ever rises.
                    if (AssistLog.rms < 0) { AssistLog.rms = rmsdB.toDouble(); AssistLog.mark("rms_first=%.1f".format(rmsdB)) } else if (rmsdB > AssistLog.rms) AssistLog.rms = rmsdB.toDouble() }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            // Mute is taken only on the recognizer-mic path; finish, cancellation or the timeout
            // path ends it.
            if (p == null) try { LtMute.begin(c, LtGames.running || AssistMediaHold.holding) } catch (_: Exception) {}   // ended in finish
            try {
                // The last argument is true only when the forced service belongs to that one
                // package, which changes the language choice in intent().
                val intent = intent(c, lang, bias, false, forceCn?.packageName == "com.google.android.googlequicksearchbox")
                p?.extras(intent)
                if (startedAt == 0L) { startedAt = clock(); LtLat.mark("rec_start") }
                r.startListening(intent)
            } catch (_: Exception) { cancelQuiet(); finish(Heard.Error(SpeechRecognizer.ERROR_CLIENT)) }
            cont.invokeOnCancellation { cancelQuiet()
                // Mute ends only if no replacement recognizer owns the mic.
                if (p == null && (rec == null || rec === r)) LtMute.end()
                p?.close()
                try { r.cancel(); r.destroy() } catch (_: Exception) {}
            }
        } } ?: run { if (p == null) LtMute.end(); p?.close(); try { r.cancel(); r.destroy() } catch (_: Exception) {}
            if (rec === r) rec = null            // release only our own recognizer
            Heard.Error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT) }
    }

    private fun realRecognizer(lang: String?=null): ComponentName? = try {
        // Here a null language counts as Arabic (!= false), unlike listenCoreOnce, where null
        // counts as non-Arabic.
        val ar = lang?.startsWith("ar", true) != false; val pm = c.packageManager; val mine = c.packageName
        val svs = pm.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE),0)
        LtHeard.pickRecognizer(mine, svs.map{ ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) }, ar)
    } catch(_: Throwable) { null }

    /** Ranked recognizer chain, cached for a minute per language (Arabic or not). */
    private fun chainCached(ar: Boolean): List<ComponentName?> {
        val cc = chainCache
        // The cache is shared by all instances and reused only for the same language flag, a
        // non-empty chain and an age under 60 s. An empty chain is rebuilt on every call.
        if (cc != null && cc.second == ar && cc.third.isNotEmpty() &&
            System.currentTimeMillis() - cc.first < 60_000) return cc.third
        val built = recognizerChain(ar)
        chainCache = Triple(System.currentTimeMillis(), ar, built)
        return built
    }

    private fun recognizerChain(ar: Boolean): List<ComponentName?> {
        val cns = try {
            val pm = c.packageManager
            val svcs = pm.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
            svcs.map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) }
        } catch (_: Throwable) { emptyList() }
        val ranked = LtHeard.rankRecognizers(c.packageName, cns, ar)
        return if (ranked.isEmpty()) emptyList() else ranked.map { it }
    }

    /** Stop the current listen and free the mic; its generation counts as cancelled. */
    fun cancel() {
        // Marks the generation, not the attempt; the restart loop in listen() checks it and won't
        // reopen the mic.
        cancelledGen = listenGen
        cancelRec()
    }

    /** Seal the active listen now that a transcript was selected. */
    fun commitEarly() { committedGen = listenGen }
    /**
     * A seq of -1, the default for callers without a generation, is never committed.
     */
    private fun committed(seq: Int) = seq >= 0 && committedGen == seq

    /** End capture on the main thread: close the pipe's audio and stop the recognizer. */
    fun stopListening() {
        try {
            // SpeechRecognizer must be driven from the main thread, so the stop is posted there.
            // Ending the pipe's audio first lets the recognizer finish with what it has.
            Handler(Looper.getMainLooper()).post(LightningTaskRunnable(1, this))
        } catch (_: Exception) {}
    }

    private fun cancelRec() {
        val r = rec; val p = pipe; pipe = null
        // A recognizer existed, so this path may own a mute that needs ending.
        val wasParallel = r != null
        try { r?.cancel(); rec?.destroy() } catch (_: Exception) {}
        rec = null; p?.close()
        // Mute is only ended here for the recognizer-mic path (no pipe).
        if (wasParallel && p == null) LtMute.end()
    }

    companion object {
        @JvmStatic
        fun stopListeningTask(e: LightningEars) {
            try { e.pipe?.endAudio(); e.rec?.stopListening() } catch (_: Exception) {}
        }

        @Volatile private var chainCache: Triple<Long, Boolean, List<ComponentName?>>? = null
        @Volatile var current: SpeechRecognizer? = null
        @Volatile var micReadyAt = 0L
        val RETRY = setOf(5, 8, 11, 14)
        val LANG_ERRORS = setOf(12, 13)
        /** Errors that mean the own mic source was refused by the recognizer. */
        val OWN_REFUSED = setOf(3, 5, 14)
        @Volatile var ownSourceOk = true
        /**
         * Time source for window and restart timing; it can be swapped as a whole.
         */
        @JvmStatic @Volatile var clock: () -> Long = { System.currentTimeMillis() }

        /**
         * Recognize-speech intent: language (ar-AE for the Google app unless a
         * non-Arabic language is given), optional language detection, bias
         * strings and silence lengths from the settings.
         */
        fun intent(c: Context, lang: String?, bias: List<String> = emptyList(),
            preferOffline: Boolean = false, googleApp: Boolean = false): Intent {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            val detectLegacy = try { LightningSettings(c).vcLangDetectLegacy } catch (_: Exception) { false }
            // The googleApp case forces ar-AE unless a non-Arabic language is given, so "en-US"
            // stays "en-US". With no language, legacy detection sends no language extra, and
            // otherwise the tag is ar-AE.
            val tag = if (googleApp && (lang == null || lang.isBlank() || lang.startsWith("ar"))) "ar-AE"
                else if (lang != null && !lang.isBlank()) lang
                else if (detectLegacy) null
                else "ar-AE"
            if (tag != null && !tag.isBlank()) {
                intent.putExtra("android.speech.extra.LANGUAGE", tag)
                intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", tag)
            }
            // Offline is requested only for non-Arabic tags and never for the googleApp case.
            if (preferOffline && !googleApp && (tag == null || !tag.startsWith("ar"))) {
                try { intent.putExtra("android.speech.extra.PREFER_OFFLINE", true) } catch (_: Exception) {}
            }
            val primary = lang?.takeIf { !it.isBlank() } ?: "ar-AE"
            // Two candidate languages: "en-GB" gives [en-GB, ar-AE]; null gives [ar-AE, en-US];
            // "fr-FR" gives [fr-FR, en-US].
            val langs = arrayListOf(primary, if (lang == null || !lang.startsWith("en")) "en-US" else "ar-AE")
            val detect = try { LightningSettings(c).vcLangDetectLegacy } catch (_: Exception) { false }
            // Detection and switching depend on the same setting that drops the default tag above,
            // and only from API 34.
            if (Build.VERSION.SDK_INT >= 34 && detect) {
                intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_DETECTION", true)
                intent.putStringArrayListExtra("android.speech.extra.LANGUAGE_DETECTION_ALLOWED_LANGUAGES", langs)
                intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH", "balanced")
                intent.putStringArrayListExtra("android.speech.extra.LANGUAGE_SWITCH_ALLOWED_LANGUAGES", langs)
            }
            if (Build.VERSION.SDK_INT >= 33 && bias.isNotEmpty()) {
                // At most 100 bias strings are sent, and only from API 33.
                intent.putStringArrayListExtra("android.speech.extra.BIASING_STRINGS", ArrayList(bias.take(100)))
            }
            // Partial results feed best and onPartial; MAX_RESULTS 1 matches reading only the
            // first entry. If settings fail, the silence lengths fall back to 2000 and 1600 ms.
            return intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true)
                .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
                    try { LightningSettings(c).silenceCompleteMs() } catch (_: Exception) { 2000L })
                .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
                    try { LightningSettings(c).silencePossiblyMs() } catch (_: Exception) { 1600L })
                .putExtra("android.speech.extra.MAX_RESULTS", 1)
                .putExtra("calling_package", c.packageName)
        }
    }
}
