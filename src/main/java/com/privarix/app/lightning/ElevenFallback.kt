package com.privarix.app.lightning

/**
 * Speaks text through ElevenLabs, falling back to free voices on the same key when the voice
 * library refuses the chosen one; rethrows the last error if none plays.
 */
internal suspend fun LightningVoice.elevenFallback(text: String, key: String, pcm: Boolean) {
    val lang = if (LtNorm.isArabic(text)) "ar" else "en"
    val e = Eleven
    val body = e.body(text, s.ttsModel,
        LtStyle.stability(s.style(), s.stability), s.speed, lang)
    // The cast's voice for this language, else the configured one.
    val base = cast?.let { LtCast.pickCloudVoice(LtCast.ELEVEN_VOICES, lang, s.voiceId, it.kind, it.idx) }
        ?: s.voiceId
    // A free voice swapped in earlier for this id takes its place.
    val first = (e.swapped[base] ?: base)!!
    try { elevenPlay(key, first, body, pcm); return } catch (x: LtError) {
        // Only a refusal by the voice library is retried on free voices.
        if (stopped || !e.libraryRefused(x)) throw x
        val role = cast
        val alt = e.freeCandidates(role?.let {
            it.kind == LtCast.Kind.WOMAN || it.kind == LtCast.Kind.GIRL ||
                it.kind == LtCast.Kind.OLD_WOMAN } ?: e.isFemale(base), role?.idx ?: 0, first)
        var last = x
        for ((nm, v) in alt) {
            // A stop ends the loop with the most recent failure rather than trying further voices.
            if (stopped) throw last
            try {
                elevenPlay(key, v, body, pcm)
                // Remember the free voice for this id and report the switch.
                e.swapped[base] = v
                LtUsage.add("tts", "eleven: ${x.detail.take(60)} " +
                    "on voice ${base.take(6)}… -> free voice $nm on the same key")
                LtVoiceNotice.flag(c, LtVoiceNotice.Kind.ELEVEN_FREE)
                return
            } catch (y: LtError) {
                last = y
                LtUsage.add("tts", "eleven free voice $nm: ${y.detail.take(60)}")
                // Errors that tryNextFree rejects end the search at once with that error.
                if (!e.tryNextFree(y)) throw y
            }
        }
        // The user is notified even when every free voice failed.
        LtVoiceNotice.flag(c, LtVoiceNotice.Kind.ELEVEN_FREE)
        throw last
    }
}

/**
 * Opens the ElevenLabs stream and plays it. I/O failures become [LtError.Kind.NET],
 * other decoder failures [LtError.Kind.FORMAT]; [LtError] and cancellation pass
 * through unchanged. The stream is always closed, the connection is only dropped
 * once playback was [stopped].
 */
internal suspend inline fun LightningVoice.elevenPlayStream(
    key: String, vid: String, body: String, pcm: Boolean) {
    val (conn, instream) = Eleven.openStream(key, vid, body, pcm)
    var failure: Throwable? = null
    try {
        if (pcm) playPcm(instream)
        else playMp3(instream)
    } catch (x: LtError) { failure = x }
    catch (c: kotlinx.coroutines.CancellationException) { failure = c }
    catch (io: java.io.IOException) { failure = LtError(LtError.Kind.NET, io.javaClass.simpleName) }
    catch (a: Exception) {
        failure = LtError(LtError.Kind.FORMAT, "audio ${a.javaClass.simpleName}")
    } catch (t: Throwable) { failure = t }
    // Closing errors are ignored so that the playback failure is the one thrown.
    try { instream.close() } catch (_: Exception) {}
    val err = failure
    // The connection is dropped only after a stop; otherwise it is left to the HTTP layer.
    if (stopped) try { conn.disconnect() } catch (_: Exception) {}
    if (err != null) throw err
}
