/*
 * Plays one text through a cloud TTS engine. It first checks that the engine handles the text's
 * language and that a key exists, then builds a request config and splits the text into pieces.
 * Each piece is fetched on the IO dispatcher while the previous piece streams to the PCM player.
 * The config a fetch actually used is carried into the next fetch. Failures are stored in
 * voice.lastError, and the result says whether playback took place.
 */
package com.privarix.app.lightning

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.Dispatchers
import java.io.IOException
import java.util.concurrent.CancellationException

/** One cloud attempt end to end: fetch-ahead pipeline, then stream every piece to
 *  the PCM player in order while the next rides in the background. */
internal class LightningVoiceHttpOnly(
    private val id: String,
    private val voice: LightningVoice,
    private val text: String,
) {
    /**
     * Returns false without playing when the engine is unknown, the language is unsupported or no
     * key is found. Otherwise it returns true if the player callback fired at least once, or if
     * the voice was stopped.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val engine = LtTts.engine(id) ?: return false
        val lang = voice.langOf(text)
        if (lang == "ar" && !engine.arabic || lang == "en" && !engine.english) {
            voice.lastError = LtError(LtError.Kind.FORMAT, "${engine.brand}: no $lang")
            return false
        }
        // A key lookup that throws or returns a blank string counts the same as a missing key.
        val key = runCatching { voice.s.ttsKey(engine) }.getOrNull()?.ifBlank { null }
            ?: run {
                voice.lastError = LtError(LtError.Kind.NO_KEY, engine.brand)
                return false
            }
        val model = LtTts.modelFor(engine, voice.s.ttsModelOf(id))
        val voiceName = voice.voiceOverride?.invoke(id, lang)
            ?: voice.s.ttsVoice(id, lang)
        val defaultVoice = LtTts.voiceFor(engine, voiceName, lang)

        val baseCfg = LtTts.Cfg(
            key, "", "", model,
            cloudVoiceFor(engine, defaultVoice, lang, voice.cast),
            voice.s.ttsSpeed(id), lang, style = voice.styleNow()
        )
        val modelChain = LtTts.modelChain(engine, voice.s.ttsModelOf(id))

        val started = System.nanoTime()
        var res = false
        val pcm = voice.PcmPlayer()
        val firstTimeout = voice.slowLimitMs(id)
        // Both splitters are capped at engine.maxChars, so every request stays within the engine's
        // per-call limit.
        val pieces = if (LtTts.streamsWhole(id)) LtTts.chunks(text, engine.maxChars)
                     else LtTts.speechPieces(text, engine.maxChars)
        var next: Deferred<Pair<LtTts.Audio, LtTts.Cfg>>? = null
        return try {
            var curCfg = baseCfg
            var curModels = modelChain
            for ((i, piece) in pieces.withIndex()) {
                if (voice.stopped) break
                scope.ensureActive()
                // Piece 0 is fetched here with the full model chain. Later pieces normally take
                // the job started during the previous iteration.
                val job = next ?: fetch(scope, id, piece, curCfg, curModels)
                next = null
                // Only the first piece waits under the slow limit. A null from the timeout becomes
                // a NET error, which the catch below records.
                val got = (if (i == 0 && firstTimeout != null) withTimeoutOrNull(firstTimeout) { job.await() }
                           else job.await())
                    ?: run {
                        // the late fetch is left running; its audio is closed once it arrives
                        job.invokeOnCompletion(CloseAudioOnCancelInScope(scope, job))
                        throw LtError(LtError.Kind.NET, "slow: no audio after $firstTimeout ms")
                    }
                val (audio, cfgUsed) = got
                // After the first success the chain narrows to the one model that worked, so later
                // pieces don't try the other models again.
                curCfg = cfgUsed; curModels = listOf(curCfg.model)
                // Starting the next fetch before streaming this piece overlaps network time with
                // playback. The last piece starts none.
                next = if (i + 1 < pieces.size) fetch(scope, id, pieces[i + 1], curCfg, curModels) else null
                val req = LtTts.request(id, piece, curCfg)
                voice.current = audio
                var finished = false
                try {
                    if (voice.lastFirstAudioMs < 0)
                        voice.lastFirstAudioMs = (System.nanoTime() - started) / 1_000_000
                    pcm.stream(audio.input, audio.rate,
                        if (req.nativeSpeed) 1f else curCfg.speed,
                        { res = true })
                    // Audio interrupted by a stop is closed instead of finished.
                    finished = !voice.stopped
                } finally {
                    voice.current = null
                    if (finished) audio.finish() else audio.close()
                }
            }
            // drain lets buffered audio finish before release in the finally block.
            pcm.drain()
            // a deliberate stop still counts as success
            res || voice.stopped
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the generic Exception branch below does not record
            // it as a format error.
            throw e
        } catch (e: LtError) {
            voice.lastError = e; res
        } catch (e: IOException) {
            voice.lastError = LtError(LtError.Kind.NET, e.javaClass.simpleName); res
        } catch (e: Exception) {
            voice.lastError = LtError(LtError.Kind.FORMAT, "audio ${e.javaClass.simpleName}"); res
        } finally {
            // Any prefetch still pending after a break, a stop or an error is cancelled, and its
            // audio is closed when the job completes.
            next?.let { job ->
                job.cancel()
                job.invokeOnCompletion(CloseAudioOnCancel(scope, job))
            }
            pcm.release()
        }
    }

    private fun fetch(scope: CoroutineScope, id: String, piece: String, cfg: LtTts.Cfg,
                      models: List<String>) =
        scope.async(Dispatchers.IO) { LtTts.openWithFallback(id, piece, cfg, models, maxWaitMs = 15_000L) }
}

/**
 * With no cast, or a narrator, the default voice is used. Other roles pick from engine.voices by
 * kind and index, falling back to the default.
 */
private fun cloudVoiceFor(engine: LtTts.Engine, fallback: String, lang: String, cast: LtCast.Voice?): String =
    if (cast == null || cast.kind == LtCast.Kind.NARRATOR) fallback
    else LtCast.pickCloudVoice(engine.voices, lang, fallback, cast.kind, cast.idx) ?: fallback
