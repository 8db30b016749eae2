package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import com.privarix.app.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Mic cue. "Tone" = a short synth double-beat; "Word" = one random, quick word, generated with the
 * assist voice, cached per voice and language, trimmed of silence and played instantly. Each clip's
 * duration drives the mic echo gate in [LtMicPipe]. If no clip is ready it plays a short tone.
 */
object LtMicCue {
    const val NONE = "none"
    const val TONE = "tone"
    const val WORD = "word"
    /** Longest clip kept by [trim] and the upper bound of [maxMsFor]. */
    const val MAX_CLIP_MS = 1600
    /** Mic stays gated this long after the cue ends, and is included in the gate. */
    const val TAIL_MS = 120L
    /** Part of the cache signature; changing it invalidates cached clips. */
    const val WORDS_VER = "cue1011"

    class Pcm(val rate: Int, val data: ShortArray) {
        val ms: Int get() = if (rate <= 0) 0 else ((data.size * 1000L) / rate).toInt()
    }
    data class Played(val src: String, val clipMs: Int, val startMs: Long)

    private val lock = Mutex()

    /** Audio attributes for the cue, on the assist audio channel chosen in settings. */
    internal fun attrs(context: Context): AudioAttributes {
        val ch = try { LightningSettings(context).assistAudioChannel } catch (e: Exception) { "media" }
        return AudioAttributes.Builder()
            .setUsage(if (ch == "a11y") AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    val KINDS = listOf(WORD, TONE, NONE)
    fun kindFor(override: String?): String = override?.takeIf { it in KINDS } ?: WORD

    @Volatile private var pending: Job? = null
    /**
     * When a setting changes and the cue kind is [WORD], forget the cached clips and regenerate them
     * for the current voice. A newer change cancels a pending one; each waits 2 s first.
     */
    fun onSettingsChanged(context: Context) {
        pending?.cancel()
        pending = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            delay(2000)
            val settings = LightningSettings(context)
            if (settings.micCue != WORD) return@launch
            // Clearing both caches forces the next lookup to re-read the signature from disk.
            mem = null; memMap = null           // the next ensure regenerates for the new voice
            val lg = settings.lang.ifBlank { if (Locale.getDefault().language == "ar") "ar" else "en" }
            ensure(context, settings, lg)
        }
    }

    /**
     * Generate the clips for [lang] once [busy] reports idle, waiting up to 30 minutes; skipped if
     * still busy after that.
     */
    fun ensureWhenIdle(context: Context, settings: LightningSettings, lang: String, busy: () -> Boolean) {
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            var waited = 0L
            // Polls once a second; 30 minutes is 1800 checks.
            while (busy() && waited < 30 * 60_000L) { delay(1000); waited += 1000 }
            if (!busy()) runCatching { ensure(context, settings, lang) }
        }
    }

    /** Root of the per-language clip store; each language has its own directory. */
    internal fun dir(context: Context, lang: String) = File(context.filesDir, "mic_cue/$lang")
    private fun sigFile(context: Context, lang: String) = File(dir(context, lang), "signature.txt")
    /** The expected signature for a voice and word list; a clip set is valid only while the one on disk matches it. */
    fun cacheSig(voiceSig: String, words: List<String>) = "$voiceSig|$WORDS_VER|${words.joinToString("/")}"

    @Volatile internal var mem: Pair<String, Any>? = null
    /** Key and time of the last generation that made no clip; it is not retried for 10 minutes. */
    @Volatile internal var failed: Pair<String, Long>? = null
    @Volatile internal var memMap: Pair<String, Map<Int, Any?>>? = null
    /**
     * Makes sure a set of clips (one per word) exists for [lang]. The set is built in a temp
     * directory and moved in place only when at least one clip was made. A voice created here is
     * released afterwards. Returns the number of clips made, or 0.
     */
    suspend fun ensure(context: Context, settings: LightningSettings, lang: String, voice: LightningVoice? = null): Int = lock.withLock {
        withContext(Dispatchers.IO) {
            val v = voice ?: LightningVoice(context, settings)
            try {
                val lg = langKey(lang)
                val sig = cacheSig(v.cueSignature(lg), words(context, lg))
                // A valid set on disk makes this a no-op that returns 0, the same as a failure.
                if (cached(context, lang, v).isNotEmpty()) return@withContext 0
                val f = failed
                // The key holds both language and full signature, so a voice or word-list change
                // is retried at once.
                if (f != null && f.first == "$lg|$sig" && System.currentTimeMillis() - f.second < 10 * 60_000L) return@withContext 0
                // The temp directory is cleared first so leftovers from an interrupted run never
                // reach the final set.
                val tmp = File(context.filesDir, "mic_cue/.tmp-$lg").apply { deleteRecursively(); mkdirs() }
                var made = 0; var skipped = 0
                val t0 = System.currentTimeMillis()
                for ((i, phrase) in words(context, lg).withIndex()) {
                    val cap = LightningVoice.Capture(File(tmp, "raw$i.wav"))   // WAV until measured
                    val ok = try {
                        v.renderChosen(phrase, cap)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        false
                    }
                    if (!ok) continue
                    val mp3 = cap.mp3
                    if (mp3 != null) { File(tmp, "cue$i.mp3").writeBytes(mp3); made++ }
                    else if (cap.pcm.size() > 0 && cap.rate > 0) {
                        // A clip longer than the word's budget is dropped so the picker never plays it.
                        val p = trim(pcmFromBytes(cap.rate, cap.pcm.toByteArray()), limit = false).takeIf { it.data.isNotEmpty() }
                        if (p != null) {
                            if (!clipOk(phrase, p.ms)) {
                                skipped++
                                LtUsage.add("cue", "clip $i rejected: ${p.ms}ms > ${maxMsFor(phrase)}ms (extra words)")
                            }
                            else { File(tmp, "cue$i.wav").writeBytes(wav(p)); made++ }
                        }
                    } else if (cap.wavFile) {
                        // Same length check for a WAV file written by the voice, once it stops growing.
                        waitFile(cap.file)
                        val p = parseWav(cap.file.readBytes())?.let { trim(it, limit = false) }?.takeIf { it.data.isNotEmpty() }
                        if (p != null) {
                            if (!clipOk(phrase, p.ms)) {
                                skipped++
                                LtUsage.add("cue", "clip $i rejected: ${p.ms}ms > ${maxMsFor(phrase)}ms (extra words)")
                            }
                            else { File(tmp, "cue$i.wav").writeBytes(wav(p)); made++ }
                        }
                    }
                    // The raw capture is removed each time; only cueN files remain in the set.
                    cap.file.delete()
                }
                LtUsage.add("cue", "made $made/${words(context, lg).size} clips (too long $skipped) voice=${sig.substringBefore('|')} lang=$lg in ${System.currentTimeMillis() - t0}ms")
                if (made == 0) {
                    tmp.deleteRecursively(); failed = "$lg|$sig" to System.currentTimeMillis()
                    return@withContext 0   // no clip made: the tone stands until a retry
                }
                failed = null
                File(tmp, "signature.txt").writeText(sig)
                // The old set is deleted before the rename; a reader in between finds no signature
                // and gets no clips.
                val dst = dir(context, lg).apply { deleteRecursively(); parentFile?.mkdirs() }
                tmp.renameTo(dst)
                // Cleared after the rename so the next lookup rereads the new set instead of an
                // empty cached map.
                mem = null; memMap = null
                made
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                LtUsage.add("cue", "make failed ${e.javaClass.simpleName}")
                0
            } finally {
                // Only a voice created here is released; a caller's voice stays open.
                if (voice == null) runCatching { v.release() }
            }
        }
    }

    private fun parseWavU16(bs: ByteArray, i: Int) = (bs[i].toInt() and 0xff) or ((bs[i + 1].toInt() and 0xff) shl 8)
    private fun parseWavU32(bs: ByteArray, i: Int) =
        parseWavU16(bs, i).toLong() or (parseWavU16(bs, i + 2).toLong() shl 16)

    /** Waits (up to 30 x 50 ms) until [file] is past its header and its size stops changing. */
    internal suspend fun waitFile(file: File) {
        var last = -1L
        repeat(30) {
            val size = file.length()
            // Over 44 bytes means more than a bare WAV header; two equal sizes 50 ms apart are
            // taken as finished, else it returns after 1.5 s anyway.
            if (size > 44 && size == last) return
            last = size
            delay(50)
        }
    }
    @Volatile private var last = -1

    /**
     * Pick which cached word to play, uniform-random excluding [last] (no word twice in a row).
     * 1 word: always 0. 0: none. 2 words: strict alternation.
     */
    fun pick(n: Int, last: Int, r: Random = Random()): Int {
        if (n <= 0) return -1
        if (n == 1) return 0
        // With a stale or negative [last] the result stays below n-1 unshifted, still within
        // range.
        val k = r.nextInt(n - 1)
        // Draws from n-1 slots and shifts past [last], so every other index is equally likely.
        // Example: n=4, last=1, k in 0..2 -> 0, 2 or 3.
        return if (k >= last && last >= 0) k + 1 else k
    }

    /**
     * Plays the cue of kind [path] and sets the mic gate to its end. For [WORD], plays a random cached
     * clip of [voice] in [lang], or the [tone] when none is available.
     */
    suspend fun play(context: Context, path: String, lang: String, voice: LightningVoice, onVoice: (suspend (String) -> Unit)?): Played {
        val t0 = System.nanoTime()
        fun msSince() = ((System.nanoTime() - t0) / 1_000_000)
        // Resetting the gate to 0 leaves the mic open at once.
        if (path == NONE) { LtMicPipe.gateUntilNs = 0L; return Played(NONE, 0, 0) }
        if (path == TONE) {
            playPcm(context, tone())?.also { LtMicPipe.gateUntilNs = gateUntil(System.nanoTime(), it) }
                ?.let { return Played(TONE, it, msSince()) }
            return Played(NONE, 0, 0)
        }
        val words = words(context, lang)
        // Any read error counts as no clips, so the tone still plays.
        val map: Map<Int, Any> = runCatching { cachedByWord(context, lang, voice) }.getOrElse { emptyMap() }
        // Only clips of the current voice and language; falls to the tone if none exist yet.
        val keys = map.keys.sorted()
        val a = keys.getOrElse(pick(keys.size, keys.indexOf(last))) { -1 }
        if (a >= 0) {
            // Stored before playback, so a clip that fails to play is still skipped next time.
            last = a
            when (val clip = map[a]) {
                is Pcm -> playPcm(context, clip)?.also { LtMicPipe.gateUntilNs = gateUntil(System.nanoTime(), it) }
                    ?.let { return Played("cache", it, msSince()) }
                is File -> { val gateMs = maxMsFor(words[a])
                    playMp3(context, clip, gateMs)?.also { LtMicPipe.gateUntilNs = gateUntil(System.nanoTime(), it) }
                        ?.let { return Played("cache", it, msSince()) } }
            }
        }
        LtUsage.add("tts", "mic cue: no clip in the chosen voice yet -> tone")
        playPcm(context, tone())?.also { LtMicPipe.gateUntilNs = gateUntil(System.nanoTime(), it) }
            ?.let { return Played(TONE, it, msSince()) } ?: return Played(NONE, 0, 0)
    }

    /**
     * Suspends until the mic gate set by the played cue has passed, for at most [maxMs]. In the
     * legacy mode a single delay is used; otherwise it polls in steps of up to 10 ms.
     */
    suspend fun awaitEnd(maxMs: Long = 3000L) {
        val t0 = System.nanoTime()
        if (LtMicStart.legacy) {
            // Left can be negative when the gate already passed; no delay then.
            val left = (LtMicPipe.gateUntilNs - t0) / 1_000_000
            if (left > 0) delay(min(left, maxMs))
            return
        }
        while (true) {
            val now = System.nanoTime()
            val elapsed = (now - t0) / 1_000_000
            val left = (LtMicPipe.gateUntilNs - now) / 1_000_000
            if (left <= 0 || elapsed >= maxMs) return
            // At least 1 ms so the loop never spins without suspending.
            delay(min(10L, min(left, maxMs - elapsed)).coerceAtLeast(1L))
        }
    }

    /** Cached clips keyed by word index. Usable files only: non-empty PCM whose length is within
     *  the word's budget ([clipOk]); empty when the signature on disk doesn't match. */
    fun cachedByWord(context: Context, lang: String, voice: LightningVoice): Map<Int, Any> {
        val lg = langKey(lang)
        val sig = cacheSig(voice.cueSignature(lg), words(context, lg))
        // The cached map is reused only for the same language and signature; a voice change yields
        // a new key.
        memMap?.let { if (it.first == "$lg|$sig") {
            @Suppress("UNCHECKED_CAST")
            return it.second as Map<Int, Any>
        } }
        val d = dir(context, lg)
        val s = try { sigFile(context, lg).readText() } catch (e: Exception) { null }
        // A missing or unreadable signature file reads as null and also gives no clips.
        if (s != sig) return emptyMap()
        val words = words(context, lg)
        val out = HashMap<Int, Any>()
        val files = d.listFiles() ?: arrayOf()
        for (f in files) {
            // only cueN.wav / cueN.mp3, so raw*.wav etc. are skipped
            val idx = Regex("^cue(\\d+)\\.(wav|mp3)$").find(f.name)?.groupValues?.get(1)?.toIntOrNull()
                ?: continue
            // Files for indexes beyond the current word list are ignored.
            if (idx !in words.indices) continue
            val usable: Any? = if (f.name.endsWith(".wav")) {
                val p = try { parseWav(f.readBytes()) } catch (e: Exception) { null }
                p?.takeIf { it.data.isNotEmpty() && clipOk(words[idx], it.ms) }
            } else f   // MP3s are checked by duration at playback
            if (usable != null) out[idx] = usable
        }
        memMap = "$lg|$sig" to out
        return out
    }

    /** The cached clips in word order. */
    fun cached(context: Context, lang: String, voice: LightningVoice): List<Any> =
        cachedByWord(context, lang, voice).toSortedMap().values.toList()
    /** A usable clip exists right now. */
    fun hasClip(context: Context, lang: String, voice: LightningVoice): Boolean =
        runCatching { cached(context, lang, voice).isNotEmpty() }.getOrDefault(false)

    /** The mic gate end (LtMicPipe): the current time plus the played clip's length plus [TAIL_MS]. */
    fun gateUntil(nowNs: Long, clipMs: Int): Long = nowNs + (clipMs + TAIL_MS) * 1_000_000L

    /** A clip of [ms] is usable for [word] if it is non-empty and no longer than [maxMsFor]. */
    fun clipOk(word: String, ms: Int): Boolean = ms in 1..maxMsFor(word)

    /**
     * Normalize an assistant [lang] ("en" / "ar" / "auto" / ...) to the per-language clip
     * directory it maps to: anything that's not Arabic is the "en" store.
     */
    fun langKey(lang: String) = if (lang.lowercase(Locale.ROOT).startsWith("ar")) "ar" else "en"

    /** Longest accepted clip for [word]: 450 ms plus 85 ms per character that is not whitespace,
     *  '?' or '.', clamped to 700..[MAX_CLIP_MS] ms. */
    fun maxMsFor(word: String): Int {
        var n = 0; for (ch in word) if (!ch.isWhitespace() && ch != '?' && ch != '.') n++
        return ((n * 85) + 450).coerceIn(700, MAX_CLIP_MS)
    }
    /** The cue words for a language, from the '|'-separated string resource. */
    fun words(context: Context, lang: String): List<String> =
        context.getString(
            if (langKey(lang) == "ar") R.string.lt_mic_cue_words_ar
            else R.string.lt_mic_cue_words_en
        ).split('|').map { it.trim() }.filter { it.isNotEmpty() }

    // --- helpers ---------------------------------------------------------------------------
    fun tone(rate: Int = 24_000): Pcm {
        val notes = listOf(659.25 to 110, 880.0 to 150)   // E5 -> A5: a soft two-tone "pop"
        val out = ArrayList<Short>()
        for ((freq, durMs) in notes) {
            // Example: 24000 Hz x 110 ms -> 2640 samples; the whole tone is 6240 samples, 260 ms.
            val n = rate * durMs / 1000
            for (i in 0 until n) {
                val t = i.toDouble() / rate
                // The attack ramps over 12 ms (288 samples at 24 kHz); the decay falls to about
                // exp(-3.2) of peak by the end of each note.
                val env = min(1.0, i / (rate * 0.012)) * exp(-3.2 * i / n)   // fast attack, quick decay
                // 0.16 keeps the peak well below full scale so the cast to Short cannot wrap.
                out.add(((Math.sin(2 * Math.PI * freq * t) * env * 0.16) * Short.MAX_VALUE).toInt().toShort())
            }
        }
        return Pcm(rate, out.toShortArray())
    }
    /**
     * Cuts leading and trailing samples below [thr], keeping [preMs] before and [postMs] after the
     * sound; with [limit] the result is at most [MAX_CLIP_MS] long. The last 8 ms fade out.
     */
    fun trim(p: Pcm, thr: Int = 500, preMs: Int = 20, postMs: Int = 60, limit: Boolean = true): Pcm {
        val data = p.data; val rate = p.rate
        var a = 0; var b = data.size - 1
        while (a < data.size && abs(data[a].toInt()) < thr) a++
        if (a >= data.size) return Pcm(rate, ShortArray(0))
        // Stops at a, so a single loud sample still gives a one-sample body.
        while (b > a && abs(data[b].toInt()) < thr) b--
        a = max(0, a - rate * preMs / 1000)
        // The end is one past the last loud sample plus [postMs], capped at the array end and,
        // with [limit], at MAX_CLIP_MS after the new start. Example: 24 kHz -> 1440 samples of
        // tail, cap 38400 samples.
        b = min(data.size, min(b + 1 + rate * postMs / 1000, if (limit) rate * MAX_CLIP_MS / 1000 + a else Int.MAX_VALUE))
        val out = data.copyOfRange(a, b)
        val fade = min(out.size, rate * 8 / 1000)
        // Linear fade to zero over the last 8 ms (192 samples at 24 kHz); the final sample is
        // scaled by 0, so the clip ends silent.
        for (i in 0 until fade) out[out.size - 1 - i] = ((out[out.size - 1 - i] * i) / fade).toShort()
        return Pcm(rate, out)
    }
    fun wav(p: Pcm): ByteArray {
        val data = p.data.size * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data); b.put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(p.rate)
            .putInt(p.rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        for (s in p.data) b.putShort(s)
        return b.array()
    }
    /** Parse a 16-bit PCM WAV to (rate, mono s16) by walking its chunks, not fixed offsets;
     *  channels are averaged. Returns null for any other format. */
    fun parseWav(bs: ByteArray): Pcm? {
        if (bs.size < 12 || String(bs, 0, 4, Charsets.US_ASCII) != "RIFF"
            || String(bs, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var at = 12; var fmt = 0; var rate = 0; var ch = 0; var bits = 0
        while (at + 8 <= bs.size) {
            val id = String(bs, at, 4, Charsets.US_ASCII)
            var size = parseWavU32(bs, at + 4).toInt()
            val body = at + 8
            // A size that is negative after the 32-bit read, or that runs past the end, is clamped
            // to the remaining bytes, so a truncated file still yields the samples present.
            if (size < 0 || body + size > bs.size) size = bs.size - body   // trust the bytes, not the field
            when (id) {
                "fmt " -> { fmt = parseWavU16(bs, body); ch = parseWavU16(bs, at + 10)
                    rate = parseWavU32(bs, at + 12).toInt()
                    bits = parseWavU16(bs, at + 22) }
                "data" -> {
                    // PCM or WAVE_FORMAT_EXTENSIBLE, 16 bits only
                    if ((fmt != 1 && fmt != 65534) || bits != 16 || ch < 1 || rate <= 0) return null
                    // Frames are whole sample groups; a trailing partial frame is dropped.
                    // Example: 1001 bytes, stereo -> 250 frames.
                    val frames = size / (2 * ch)
                    val out = ShortArray(frames) { f ->
                        var sum = 0
                        // Each sample is sign-extended before summing, so channels average as
                        // signed values; the Int sum cannot overflow for any realistic channel
                        // count.
                        for (c in 0 until ch) sum += parseWavU16(bs, body + (f * ch + c) * 2).toShort()
                        (sum / ch).toShort()
                    }
                    return Pcm(rate, out)
                }
            }
            // An odd-sized chunk is followed by one pad byte; without skipping it the next chunk
            // id would be read one byte off.
            at = body + size + (size and 1)   // RIFF chunks are word-aligned
        }
        return null
    }
    /** Raw little-endian PCM16 -> samples, untouched. */
    fun pcmFromBytes(rate: Int, raw: ByteArray): Pcm {
        val n = raw.size / 2
        // The high byte is left signed, so shl 8 carries the sign into the Short.
        return Pcm(rate, ShortArray(n) { i -> (raw[i * 2].toInt() and 0xff or (raw[i * 2 + 1].toInt() shl 8)).toShort() })
    }

    // --- playback ----------------------------------------------------------------------------
    /** Plays [p] on a static AudioTrack, released 300 ms after the clip ends. Returns clip ms or null. */
    private fun playPcm(context: Context, p: Pcm): Int? {
        return runCatching {
            val bytes = p.data.size * 2
            val track = AudioTrack.Builder()
                .setAudioAttributes(attrs(context))
                .setAudioFormat(AudioFormat.Builder().setSampleRate(p.rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(max(bytes, 2)).build()
            // In static mode the data must be written before play.
            track.write(p.data, 0, p.data.size); track.play()
            val ms = p.ms
            // The track is released on its own thread 300 ms after the clip's nominal end, so the
            // caller never blocks.
            Thread { runCatching { Thread.sleep((ms + 300).toLong()) }; runCatching { track.stop() }; track.release() }.start()
            ms
        }.getOrNull()
    }
    @JvmStatic
    fun releasePlayer(p: MediaPlayer) { runCatching { p.release() } }

    /** Play a cached MP3 on the main thread. Returns its duration (at most 3200 ms), or null if it
     *  can't be played or is more than 250 ms longer than [maxMs]. */
    private suspend fun playMp3(context: Context, file: File, maxMs: Int = MAX_CLIP_MS): Int? = withContext(Dispatchers.Main) {
        runCatching {
            val p = MediaPlayer()
            p.setAudioAttributes(attrs(context))
            p.setDataSource(file.absolutePath); p.prepare()
            // 250 ms of slack over the word's budget before an MP3 is refused.
            if (p.duration > maxMs + 250) { p.release(); return@runCatching null }
            val ms = p.duration.coerceIn(0, 3200)
            // Released on completion; a started player is otherwise kept only by this listener.
            p.setOnCompletionListener(MicCueCompletionListener())
            p.start()
            ms
        }.getOrNull()
    }
}
