/*
 * Loads, caches and plays short earcons, one per kind in KINDS, through a SoundPool and, when
 * sounds go to the media channel, through a running keep-alive mixer. build reads the settings
 * held by Core and resolves each kind to a custom file, a pack sample or a synthesized tone. It
 * converts that file to a normalized WAV cached under filesDir/earcons and queues it on a fresh
 * pool. The pool's load listener marks sounds ready and replays any play or preview that arrived
 * too early. Play methods try the mixer with in-memory PCM first, then the pool sample, then the
 * pool tone; init must run before anything plays.
 */
package com.bralavan.screenreader.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.SoundPool
import android.net.Uri
import android.util.Log
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * withTones decides whether each kind's synth tone is also loaded; without it toneLoaded and
 * tonePcm stay empty, so tick and playTone return false and a kind whose sample is not ready has
 * no tone fallback.
 */
class Sounds(private val context: Context, private val withTones: Boolean = false) {
    /**
     * Per-kind pool state, indexed like KINDS: the id returned by SoundPool.load, where 0 means
     * nothing queued, and whether that load completed. The listener finds the kind for a finished
     * id by a linear search.
     */
    private val ids = IntArray(KINDS.size)
    private val loaded = BooleanArray(KINDS.size)
    /**
     * Kind whose play arrived before its sample loaded, and when; the listener plays it only if
     * loading ends within 2500 ms. There is one slot, so a later early play replaces an earlier
     * one; -1 means none.
     */
    @Volatile private var waitK = -1
    @Volatile private var waitAt = 0L
    /**
     * Left and right volume per kind, the kind's percent times the master percent: 80 and a master
     * of 50 give 80 * 0.5 / 100 = 0.4.
     */
    private val vol = FloatArray(KINDS.size) { 1f }
    /**
     * Set when the kind's source is SILENT, or is empty while Core reports the kind silent by
     * default; playAt skips such kinds unless ducking.
     */
    private val silent = BooleanArray(KINDS.size)
    /**
     * Synth-tone copies of each kind, used when the kind's own sample has not loaded.
     */
    private val toneIds = IntArray(KINDS.size)
    private val toneLoaded = BooleanArray(KINDS.size)
    /**
     * Pool id of a 30 ms silent WAV that warm plays once it has loaded.
     */
    private var warmId = 0
    private var warmLoaded = false
    private val dir = File(context.filesDir, "earcons")
    private val custom = File(dir, "custom")
    /**
     * Pool ids of each pack's focus sample, indexed like PACKS, queued lazily by playPack for the
     * pack picker.
     */
    private val packIds = IntArray(PACKS.size)
    private val packLoaded = BooleanArray(PACKS.size)
    /**
     * Kinds whose load reported a nonzero status; fallbackTried limits the tone reload to one
     * attempt per build.
     */
    private val failed = BooleanArray(Sounds.KINDS.size)
    private val fallbackTried = BooleanArray(Sounds.KINDS.size)
    /**
     * Trimmed copies for the TTS path, handed to onEarcons after each build; null where none could
     * be made.
     */
    private val ttsFiles = arrayOfNulls<File>(KINDS.size)
    /**
     * 16-bit mono 48 kHz samples of each kind's file and tone for the mixer; null for any other
     * format.
     */
    private val pcm = arrayOfNulls<ShortArray>(KINDS.size)
    private val tonePcm = arrayOfNulls<ShortArray>(KINDS.size)
    /**
     * Null before init and after release; every play method returns early while it is null.
     */
    private var pool: SoundPool? = null
    /**
     * Channel the pool was built for; mixer is used only when this is MEDIA.
     */
    @Volatile var channel: AudioChannel = AudioChannel.ACCESSIBILITY
        private set
    /**
     * Preview code waiting for its sound to load, and when it was asked for; -1 means none.
     */
    @Volatile private var pendingCode = -1
    @Volatile private var pendingAt = 0L
    /**
     * Receives a copy of the per-kind TTS earcon files at the end of each build.
     */
    @Volatile var onEarcons: ((Array<File?>) -> Unit)? = null

    /**
     * Rebuilds everything from the settings. The old pool is released first and its ids mean
     * nothing to the new one, so every id and loaded flag is reset before loading. Loads are
     * asynchronous, so this returns before sounds are ready.
     */
    private fun build() {
        try { pool?.release() } catch (_: Throwable) {}
        ids.fill(0); loaded.fill(false); fallbackTried.fill(false); toneIds.fill(0); toneLoaded.fill(false)
        packIds.fill(0); packLoaded.fill(false); warmLoaded = false
        AudioChannel.migrateMedia()
        val speech = AudioChannel.of(Core.get("speech_channel"))
        val r = Core.get("sound_channel")
        // A sound_channel of "SAME" or empty follows speech_channel; any other value names its own
        // channel.
        channel = if (r == "SAME" || r.isEmpty()) speech else AudioChannel.of(r)
        // The low-latency flag is added only when sound_low_latency is "1".
        val attrs = AudioAttributes.Builder(channel.attributes(false)).apply { if (Core.get("sound_low_latency") == "1") setFlags(AudioAttributes.FLAG_LOW_LATENCY) }.build()
        val p = SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attrs).build()
        // SoundPool decodes asynchronously; track failures so we can diagnose silence.
        failed.fill(false)
        // Read pacing once per build.
        voPace = voPacing()
        // Runs once per finished load with its id and a status, 0 meaning success. Kind samples,
        // tones, pack samples and the warm sample share one id space, so every array is searched.
        p.setOnLoadCompleteListener { _, sid, status ->
            if (status != 0) {
                // A failed sample is reloaded once from the safe copy of its synth tone.
                for (i in ids.indices) { if (ids[i] == sid) { failed[i] = true; Log.w(TAG, "load failed ${KINDS[i]} status=$status")
                    val src = toneFile(i)?.let { safe(it) }
                    // The retry's id overwrites ids[i], so its outcome is reported against this
                    // kind; fallbackTried is set first, so a failing tone copy is not retried
                    // again.
                    if (src != null && !fallbackTried[i]) { fallbackTried[i] = true;
                        runCatching { ids[i] = p.load(src.absolutePath, 1) } } } }
                for (i in toneIds.indices) if (toneIds[i] == sid) Log.w(TAG, "tone load failed ${KINDS[i]} status=$status")
                for (i in packIds.indices) if (packIds[i] == sid) Log.w(TAG, "pack load failed ${PACKS[i]} status=$status")
                return@setOnLoadCompleteListener
            }
            for (i in ids.indices) if (ids[i] == sid) {
                loaded[i] = true
                // A play that arrived while this kind was loading is honored here, but dropped
                // once 2500 ms or more have passed since it was asked for.
                if (i == waitK) { waitK = -1
                    if (android.os.SystemClock.uptimeMillis() - waitAt < 2500L)
                        runCatching { lastStream = p.play(sid, vol[i], vol[i], 1, 0, 1f) } }
            }
            for (i in toneIds.indices) if (toneIds[i] == sid) toneLoaded[i] = true
            for (i in packIds.indices) if (packIds[i] == sid) packLoaded[i] = true
            // The warm sample plays as soon as it is ready.
            if (sid == warmId) { warmLoaded = true; warm() }
            // Any finished load may be the one a pending preview was waiting for.
            retryPending()
        }
        pool = p
        runCatching { warmId = p.load(warmFile().absolutePath, 1) }
        // sound_volume is a percent; 100 gives a master of 1.0.
        val master = Core.int_("sound_volume", 100) / 100f
        for (i in KINDS.indices) {
            val s = source(i)
            // An empty source falls back to the kind's default, which may be silent.
            silent[i] = s == SILENT || (s.isEmpty() && Core.ready && Core.silentByDefault(i))
            vol[i] = Core.int_("ec_vol_${KINDS[i]}", 100) * master / 100f
            if (!silent[i]) {
                // Each chosen file passes through safe, so the pool, the TTS trim and the PCM read
                // all use the same converted WAV.
                val wav = fileFor(i, s)
                wav?.let { safe(it) }?.let { f ->
                    runCatching { ids[i] = p.load(f.absolutePath, 1) }
                        .onFailure { Log.w(TAG, "load ${KINDS[i]}", it) }
                    ttsFiles[i] = ttsEarcon(f)   // short earcon for the TTS path
                    pcm[i] = pcmOf(f)            // mixer path
                }
            }
        }
        onEarcons?.invoke(ttsFiles.copyOf())
        // Tones are queued after onEarcons runs, and only when withTones is set.
        if (withTones) KINDS.indices.forEach { i ->
            toneFile(i)?.let { safe(it) }?.let { f ->
                runCatching { toneIds[i] = p.load(f.absolutePath, 1) }; tonePcm[i] = pcmOf(f)
            }
        }
    }

    /**
     * Maps a source setting to a file, falling back to the kind's own tone. FILE uses custom/<kind
     * name> if it exists; "tone:7" uses tone 7, while "tone:x" or an index outside KINDS uses this
     * kind's tone; any other value reads sound_pack, a user pack or a packaged one.
     */
    private fun fileFor(i: Int, s: String): File? = when { s == FILE -> File(custom, KINDS[i]).takeIf { it.isFile } ?: toneFile(i)
        s.startsWith(TONE) -> s.substring(5).toIntOrNull()?.takeIf { it in KINDS.indices }?.let { toneFile(it) } ?: toneFile(i)
        else -> { val id = Core.get("sound_pack"); (if (UserPacks.isUser(id)) UserPacks.fileFor(context, id, KINDS[i])
            else packFile(id, i)) ?: toneFile(i) } }

    /**
     * Null for no pack or for classic, which leaves the caller on the synth tone. A cached copy is
     * reused only when longer than 44 bytes, the size of a bare WAV header; a missing asset throws
     * and yields null.
     */
    private fun packFile(id: String, kind: Int): File? {
        if (id.isEmpty() || id == CLASSIC) return null
        val f = File(dir, "packs/$id/${KINDS[kind]}.wav")
        if (f.isFile && f.length() > 44) return f
        return runCatching {
            f.parentFile?.mkdirs()
            // Copy the packaged asset out so SoundPool can load it by path.
            context.assets.open("packs/$id/${KINDS[kind]}.wav").use { input ->
                FileOutputStream(f).use { output -> input.copyTo(output) }
            }
            f
        }.getOrNull() }

    /**
     * Decodes any audio the platform can read into PCM, for files WavPad cannot parse. It picks
     * the first track whose MIME starts with "audio/" and returns null when there is none, when no
     * bytes come out, or on any throw; the extractor is released in every case.
     */
    fun decode(f: File): WavPad.Pcm? { val ex = MediaExtractor(); return try {
        ex.setDataSource(f.absolutePath); val t = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true } ?: return null
        // Rate and channel count start from the track format and are replaced if the decoder
        // reports a new output format.
        ex.selectTrack(t); val f0 = ex.getTrackFormat(t); var rate = f0.getInteger(MediaFormat.KEY_SAMPLE_RATE); var ch = f0.getInteger(MediaFormat.KEY_CHANNEL_COUNT); val codec = MediaCodec.createDecoderByType(f0.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(f0, null, null, 0); codec.start(); val out = ByteArrayOutputStream(); val info = MediaCodec.BufferInfo(); var eos = false; var n = 0
        // Stops after 200,000 passes, once more than 1,920,000 bytes are collected, or at the
        // end-of-stream output buffer. Each pass feeds at most one input buffer and drains at most
        // one output buffer, waiting up to 5 ms for each.
        try { while (n++ < 200_000 && out.size() <= 1_920_000) {
            // When the extractor runs dry, an empty buffer flagged end-of-stream is queued and no
            // more input is fed.
            if (!eos) codec.dequeueInputBuffer(5_000).takeIf { it >= 0 }?.let { i -> val b = codec.getInputBuffer(i)!!; val m = ex.readSampleData(b, 0); if (m < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eos = true } else { codec.queueInputBuffer(i, 0, m, ex.sampleTime, 0); ex.advance() } }
            val o = codec.dequeueOutputBuffer(info, 5_000); if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { val fmt = codec.outputFormat; rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE); ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
            else if (o >= 0) { val b = codec.getOutputBuffer(o)!!; val data = ByteArray(info.size).also { b.position(info.offset); b.get(it) }; out.write(data); codec.releaseOutputBuffer(o, false); if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break }
        } } finally { runCatching { codec.stop() }; codec.release() }
        // The result is tagged 16-bit; an empty output returns null.
        WavPad.Pcm(rate, ch, 16, out.toByteArray().takeIf { it.isNotEmpty() } ?: return null)
    } catch (t: Throwable) { Log.w(TAG, "decode ${f.name}", t); null } finally { ex.release() } }
    /**
     * Data bytes are read as little-endian shorts, so 2880 bytes give 1440 samples; another
     * format, an unparseable file or a read error gives null, and playMixed then falls back.
     */
    private fun pcmOf(f: File): ShortArray? = runCatching {
        // Only 16-bit mono 48 kHz samples are kept for the mixer path.
        WavPad.parse(f.readBytes())?.takeIf { it.bits == 16 && it.channels == 1 && it.rate == 48000 }?.let { p -> ShortArray(p.data.size / 2).also { java.nio.ByteBuffer.wrap(p.data).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) } }
    }.getOrNull()

    /** Trimmed copy of an earcon for the TTS earcon path. Cached to disk. */
    private fun ttsEarcon(src: File): File? = try {
        // The cache lives under tts/; a file of 44 bytes or less, a bare header, counts as missing
        // and is rebuilt.
        val out = File(dir, "tts/t1_${src.name}")
        if (!out.isFile || out.length() <= 44) {
            out.parentFile?.mkdirs()
            // A source WavPad cannot parse writes nothing, and the method returns null unless an
            // earlier copy exists.
            WavPad.parse(src.readBytes())
                ?.let { out.writeBytes(WavPad.write(WavPad.trim(it, 60))) }
        }
        out.takeIf { it.isFile && it.length() > 44 }
    } catch (t: Throwable) { Log.w(TAG, "tts earcon", t); null }

    /**
     * Synchronized with apply so two builds never overlap; creates the earcons and custom folders,
     * and any failure is logged, not thrown.
     */
    @Synchronized
    fun init() {
        runCatching {
            dir.mkdirs()
            custom.mkdirs()
            build()
        }.onFailure { Log.w(TAG, "init", it) }
    }
    /** Per-kind volume; 1 for an unknown kind. */
    fun volumeOf(kind: Int): Float = if (kind in vol.indices) vol[kind] else 1f
    /** Plays a kind only while sounds are switched on. */
    fun event(kind: Int) { if (Core.flag("sounds_on")) play(kind) }
    /**
     * Plays at rate 1; duck caps the volume at 0.15 and lets a silenced kind play.
     */
    fun play(kind: Int, duck: Boolean = false) = playAt(kind, 1f, duck)
    /**
     * Order matters: range check, silence, then the mixer, and the pool only when the mixer
     * declines. On the pool path gain is SoundPool's rate argument, so it changes speed and pitch.
     */
    fun playAt(kind: Int, gain: Float, duck: Boolean = false) {
        if (kind !in KINDS.indices) return
        if (silent[kind] && !duck) return
        if (playMixed(kind, gain, duck)) return
        val p = pool ?: return
        if (Timing.ON) Timing.earcon()
        // Still loading: play it from the load listener once it is ready.
        if (!loaded[kind] && ids[kind] != 0 && !failed[kind]) { waitK = kind; waitAt = android.os.SystemClock.uptimeMillis(); return }
        // Sample before tone; with neither loaded and no load in flight the call does nothing.
        val id = if (loaded[kind]) ids[kind] else if (toneLoaded[kind]) toneIds[kind] else return
        val v = if (duck) vol[kind].coerceAtMost(.15f) else vol[kind]
        // lastPlay keeps the stream id, or 0 when SoundPool refused or threw, for diagnose.
        runCatching { p.play(id, v, v, 1, 0, gain) }
            .onSuccess { lastPlay = it; if (it != 0) lastStream = it else Log.w(TAG, "play returned 0 ${KINDS[kind]}") }
            .onFailure { lastPlay = 0; Log.w(TAG, "play ${KINDS[kind]}", it) }
    }
    /** Previews a kind as currently configured: its sample, else its tone, else a tick. */
    fun playCurrent(kind: Int): Boolean {
        if (kind !in KINDS.indices) return false
        val p = pool ?: return false
        // resolveCurrent picks from the silent and loaded flags: 1 plays the sample capped at 0.15
        // volume, 2 the tone, anything else the tick.
        return when (PreviewCode.resolveCurrent(silent[kind], loaded[kind], toneLoaded[kind])) {
            1 -> { runCatching { lastStream = p.play(ids[kind], vol[kind].coerceAtMost(0.15f), vol[kind].coerceAtMost(0.15f), 1, 0, 1f) }; true }
            2 -> playTone(kind)
            else -> tick()
        }
    }
    /** Quiet, fast focus-tone tick. */
    fun tick(): Boolean {
        val p = pool ?: return false
        // Uses kind 0's tone at 0.25 volume: through the mixer first, else from the pool at rate
        // 2, twice as fast and an octave higher. False when neither path is available, so a
        // preview stays pending.
        tonePcm[0]?.let { s -> if (mixer()?.play(s, 0.25f, 2f) == true) return true }
        if (!toneLoaded[0]) return false
        runCatching { lastStream = p.play(toneIds[0], 0.25f, 0.25f, 1, 0, 2f) }
        return true
    }
    /** Play a specific synth tone at full gain (previews / tone pack). */
    fun playTone(kind: Int): Boolean {
        if (kind !in KINDS.indices) return false
        val p = pool ?: return false
        // Mixer first, pool tone second; false when the tone is not loaded, which lets preview
        // retry it after the load.
        tonePcm[kind]?.let { s -> if (mixer()?.play(s, 1f) == true) return true }
        if (!toneLoaded[kind]) return false
        runCatching { lastStream = p.play(toneIds[kind], 1f, 1f, 1, 0, 1f) }
        return true
    }
    /** Plays a preview code now, or keeps it pending until its sound has loaded. */
    fun preview(code: Int) {
        // -1 means no preview; the previous stream is stopped so previews do not overlap.
        if (code == -1) return
        stopLast()
        if (playCode(code)) pendingCode = -1 else {
            pendingCode = code
            pendingAt = android.os.SystemClock.uptimeMillis()
        }
    }
    /**
     * Previews only when PreviewGate.claim accepts the kind at the current uptime.
     */
    fun previewOnce(kind: Int) { if (PreviewGate.claim(kind, android.os.SystemClock.uptimeMillis())) preview(kind) }
    /**
     * Returns whether the code was handled; codes matching no branch return true so they never
     * stay pending.
     */
    private fun playCode(code: Int) = when {
        // 999 is the tick preview.
        code == 999 -> tick()
        PreviewCode.isTone(code) -> playTone(PreviewCode.toneOf(code))
        PreviewCode.isPack(code) -> playPack(PreviewCode.packOf(code))
        PreviewCode.isCurrent(code) -> playCurrent(code)
        else -> true
    }
    /**
     * Called from the load listener. A code older than PENDING_MS (1500 ms) is dropped without
     * playing; otherwise it is tried again and cleared once it plays.
     */
    private fun retryPending() {
        val code = pendingCode
        if (code == -1) return
        if (android.os.SystemClock.uptimeMillis() - pendingAt > PENDING_MS) { pendingCode = -1; return }
        if (playCode(code)) pendingCode = -1
    }
    /** Plays a pack's focus sound for the picker; the focus tone stands in until it has loaded. */
    fun playPack(kind: Int): Boolean {
        // Picker flow: the first call queues the pack's focus sample and plays the focus tone
        // instead, and that result decides whether preview keeps the code pending. When the sample
        // loads, retryPending calls this again, packLoaded is set and the pack sample plays. Index
        // 0 is classic, whose focus sound is the synth tone.
        if (kind !in PACKS.indices) return false
        val p = pool ?: return false
        if (packLoaded[kind]) {
            runCatching { lastStream = p.play(packIds[kind], 1f, 1f, 1, 0, 1f) }
            return true
        }
        // Queued once per build; packIds stays nonzero after a failed load, so it is not queued
        // again until the next build.
        if (packIds[kind] == 0) {
            (if (kind == 0) toneFile(0) else packFile(PACKS[kind], 0))?.let { file ->
                safe(file)?.let { runCatching { packIds[kind] = p.load(it.absolutePath, 1) } }
            }
        }
        return playTone(0)
    }
    /** One-shot play of a cached pool sound. */
    fun playPool(kind: Int) {
        // Skips the mixer; with neither sample nor tone loaded it hands over to play, which may
        // wait for the load.
        if (kind !in KINDS.indices || silent[kind]) return
        val p = pool ?: return
        val id = if (loaded[kind]) ids[kind] else if (toneLoaded[kind]) toneIds[kind] else { play(kind); return }
        runCatching { lastStream = p.play(id, vol[kind], vol[kind], 1, 0, 1f) }
    }
    /** Stop the last played stream. */
    @Volatile private var lastStream = 0; @Volatile private var lastPlay = 0
    /**
     * Does nothing before any stream has played or after release.
     */
    fun stopLast() { val s = lastStream; if (s != 0) runCatching { pool?.stop(s) } }

    /** Classify why a sound is missing or quiet: 0 fine, 1 silenced, 2 volume at zero,
     *  3 not loaded, 4 load failed, 5 playing a fallback, 6 play refused, 7 no such kind or no pool. */
    fun diagnose(kind: Int): Int {
        if (kind !in KINDS.indices) return 7
        if (pool == null) return 7
        val source = source(kind)
        // Neither sample nor tone loaded: 4 when a load reported failure, else 3.
        if (!loaded[kind] && !toneLoaded[kind]) return if (failed[kind]) 4 else 3
        lastPlay = -1
        playAt(kind, 1f, duck = true)
        return when {
            lastPlay == 0 -> 6
            failed[kind] -> 5
            silent[kind] && source == SILENT -> 1
            // Reads the raw percents; either being 0 makes vol 0.
            Core.int_("ec_vol_${KINDS[kind]}", 100) == 0 || Core.int_("sound_volume", 100) == 0 -> 2
            else -> 0
        }
    }

    /** Copy a picked audio file into the custom folder for this kind. */
    fun importFile(kind: Int, uri: Uri): Int { return try {
        var name = ""; var size = -1L
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) { c.getColumnIndex("_size").let { if (it >= 0 && !c.isNull(it)) size = c.getLong(it) }
                c.getColumnIndex("_display_name").let { if (it >= 0) name = c.getString(it) ?: "" } }
        }
        if (size > MAX_BYTES) R.string.snd_err_big else {
            custom.mkdirs()
            val out = File(custom, KINDS[kind])
            val copied = context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { o -> val b = ByteArray(16384); var n = 0L
                    while (true) { val r = input.read(b); if (r < 0) break; n += r
                        if (n > MAX_BYTES) { o.close(); out.delete(); return R.string.snd_err_big }
                        o.write(b, 0, r) } } } != null
            if (!copied) return R.string.snd_err_read
            // Only the settings change here; the new file is loaded at the next build through init
            // or apply.
            Core.set("ec_src_${KINDS[kind]}", FILE); Core.set("ec_name_${KINDS[kind]}", name); 0
        }
    } catch (t: Throwable) { Log.w(TAG, "import", t); R.string.snd_err_read } }

    /** Rebuild the pool from the current settings, if it was initialized. */
    @Synchronized
    fun apply() { if (pool != null) build() }

    /** Silent WAV used to warm up the pool. */
    private fun warmFile(): File {
        val f = File(dir, "warm48.wav")
        val want = 44 + 48000 * 30 / 1000 * 2     // 30 ms @ 48 kHz mono
        if (f.length() != want.toLong()) java.nio.ByteBuffer.allocate(want)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(want - 8).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(48000).putInt(96000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(want - 44).array().let(f::writeBytes)
        return f
    }
    /** Running keep-alive mixer, when sounds go to the media channel. */
    private fun mixer(): MediaKeepAlive? =
        if (channel == AudioChannel.MEDIA && Core.hot(2, true))
            ReaderService.instance?.keepAlive?.takeIf { it.running } else null

    /** Mixed playback through the keep-alive mixer. */
    fun playMixed(kind: Int, gain: Float = 1f, polite: Boolean = false, hardDuck: Boolean = false): Boolean {
        if (kind !in KINDS.indices) return false
        if (silent[kind] && !polite) return true
        val k = mixer() ?: return false
        val s = pcm[kind] ?: tonePcm[kind] ?: return false
        val g = if (polite) vol[kind].coerceAtMost(.15f) else vol[kind]
        if (Timing.ON) Timing.earcon()
        if (!k.play(s, g, gain, hardDuck)) return false
        lastPlay = 1; return true
    }

    /**
     * Gives the file SoundPool loads: a normalized WAV copy under safe/, decoded by MediaCodec
     * when WavPad cannot parse it. A failure, or a file neither can read, returns the original
     * file.
     */
    private fun safe(f: File): File? = runCatching {
        // Cache key: path hash, size and modification time.
        val key = "n2_" +
            f.absolutePath.hashCode().toLong().and(0xffffffffL).toString(16) + "_" +
            "${f.length()}_${f.lastModified()}"
        // A path hash of -1 becomes ffffffff, so a 2924-byte file maps to
        // safe/n2_ffffffff_2924_<mtime>.wav; a changed size or time gives a new key.
        val out = File(dir, "safe/$key.wav")
        if (out.isFile && out.length() > 44) return out
        out.parentFile?.mkdirs()
        val bytes = f.readBytes()
        val pcm = WavPad.parse(bytes) ?: decode(f) ?: return f
        out.writeBytes(WavPad.write(WavPad.normalize(pcm)))
        out
    }.getOrElse { Log.w(TAG, "safe ${f.name}", it); f }

    // Regenerates the cached synth tone when it is missing or too short.
    private fun toneFile(kind: Int): File? {
        // Files under 100 bytes are regenerated; null before Core is ready or when Core.toneWav
        // gives null or throws.
        val f = File(dir, "v9_${KINDS[kind]}.wav")
        if (!f.isFile || f.length() < 100) {
            if (!Core.ready) return null
            runCatching { f.writeBytes(Core.toneWav(kind)!!) }.onFailure { return null }
        }
        return f
    }

    /**
     * Does nothing until the warm sample has loaded; plays it once at 0.001 volume.
     */
    fun warm() { val p = pool ?: return; val l = warmLoaded; if (!l) return
        runCatching { p.play(warmId, 0.001f, 0.001f, 0, 0, 1f) } }

    /**
     * Afterwards every play method returns early and apply does nothing until init runs.
     */
    fun release() { runCatching { pool?.release() }; pool = null }

    companion object {
        private const val TAG = "FSR.Sounds"
        /**
         * Kind constants are indices into KINDS, for example FIRST_ITEM = 19 is "first_item";
         * index 20, "last_item", has no constant and appears as a literal below.
         */
        const val FOCUS = 0; const val EDGE = 5
        const val ACTIVATE_KIND = 2; const val LONG_PRESS = 3; const val ERROR_KIND = 7
        const val FIRST_ITEM = 19; const val COPY_APPEND = 28
        const val CHARGER_ON = 29; const val CHARGER_OFF = 30; const val BATTERY_LOW = 31
        const val READER_ON = 32; const val READER_OFF = 33
        const val SPEECH_ON = 34; const val SPEECH_OFF = 35
        const val PROGRESS = 36; const val SCREEN_OFF = 37; const val SCREEN_ON = 38
        const val UNLOCK = 39; const val BACK = 40; const val SELECTABLE = 41
        const val SWITCH_ON = 42; const val SWITCH_OFF = 43
        const val CHECK_ON = 44; const val CHECK_OFF = 45
        const val ACTIONABLE = 47; const val EXPANDABLE = 48; const val MENU_FOCUS = 49
        const val EDITABLE = 50; const val NOT_FOCUSABLE = 51; const val ACTIONS_AVAILABLE = 52

        const val LOAD_COMPLETE = 53; const val PAGE_CHANGE = 54; const val CANCEL = 55
        const val TIMER_DURATION = 56; const val HOUR_CHIME = 57; const val POPUP = 58; const val NOTIFICATION = 59
        const val GESTURE_START = 60; const val GESTURE_END = 61; const val TIMER_START = 62; const val TIMER_END = 63
        const val ASR_START = 64; const val ASR_END = 65; const val ASR_SUCCESS = 66
        const val ASR_FAIL = 67; const val ASR_CANCEL = 68
        const val CHARGE_FULL = 69; const val PREV_TEXT = 70; const val NEXT_TEXT = 71
        const val VOLUME_UP = 72; const val VOLUME_DOWN = 73; const val DELETE_TEXT = 74; const val PASTE = 75
        const val ACTIONS_MENU = 76; const val EXTRACT = 77
        const val EDIT_BOX = 78; const val SLIDER = 79; const val TRANSLATE = 80
        const val OCR_START = 81; const val OCR_FAIL = 82; const val CAMERA = 83; const val SCREENSHOT = 84
        const val CLEAR_NOTIFICATIONS = 85; const val KEYBOARD_SHOWN = 86; const val KEYBOARD_HIDDEN = 87
        const val SPEECH_PAUSE = 88; const val SPEECH_RESUME = 89
        const val TYPING = 90; const val TEXT_SELECT = 91
        const val TOGGLE_ON = 92; const val TOGGLE_OFF = 93
        const val APP_CHANGE = 94
        const val GESTURE_FAIL = 95
        const val DEVICE_LOCK = 96
        // SoundPool stream cap.
        const val MAX_STREAMS = 16

        /**
         * 3 MiB, 3,145,728 bytes, the import size limit.
         */
        const val MAX_BYTES = 3L shl 20
        /**
         * How long a preview may stay pending before retryPending drops it.
         */
        const val PENDING_MS = 1500L

        /**
         * Values of the ec_src_<kind> setting: SILENT mutes the kind, FILE uses the imported file,
         * and any other value follows the selected pack.
         */
        const val SILENT = "silent"
        /** Source value prefix "tone:N": use the synth tone of kind N. */
        const val TONE = "tone:"
        const val FILE = "file"
        /**
         * The classic pack has no files; its kinds use the synth tones.
         */
        const val CLASSIC = "classic"
        const val VOICEOVER = "voiceover"

        @Volatile
        @JvmStatic
        var micMuted = false

        @Volatile
        @JvmStatic
        var voPace = false

        /**
         * Pack ids in picker order, parallel to PACK_LABELS; index 0, classic, is the default in
         * packIndex and the tone-only case in playPack.
         */
        val PACKS = arrayOf("classic", "soft", "marimba", "glass", "click", "retro", "real", "talkback", "water", "music", "win_classic", "win_modern", "voiceover")
        val PACK_LABELS = intArrayOf(
            R.string.pack_classic, R.string.pack_soft, R.string.pack_marimba, R.string.pack_glass,
            R.string.pack_click, R.string.pack_retro, R.string.pack_real, R.string.pack_talkback,
            R.string.pack_water, R.string.pack_music, R.string.pack_win_classic, R.string.pack_win_modern,
            R.string.pack_voiceover
        )

        /**
         * Kind names, parallel to LABELS; each name keys the ec_src_, ec_vol_ and ec_name_
         * settings and the file names of samples, tones and imports.
         */
        val KINDS = arrayOf(
            "focus", "focus_action", "activate", "long_press", "scroll", "edge", "gesture", "error",
            "window", "toggle", "ocr_done", "swipe_right", "swipe_left", "swipe_up", "swipe_down",
            "swipe_back_forth", "tap_multi", "hold_multi", "swipe_multi", "first_item", "last_item", "next_item",
            "prev_item", "scroll_left", "scroll_right", "scroll_up", "scroll_down",
            "copy", "copy_append", "charger_on", "charger_off", "battery_low", "reader_on", "reader_off",
            "speech_on", "speech_off", "progress", "screen_off", "screen_on", "unlock", "back", "selectable",
            "switch_on", "switch_off", "check_on", "check_off", "link", "actionable", "expandable",
            "menu_focus", "editable", "not_focusable", "actions_available",
            "load_complete", "page_change", "cancel", "timer_duration", "hour_chime", "popup", "notification",
            "gesture_start", "gesture_end", "timer_start", "timer_end",
            "asr_start", "asr_end", "asr_success", "asr_fail", "asr_cancel",
            "charge_full", "prev_text", "next_text", "volume_up", "volume_down", "delete_text", "paste",
            "actions_menu", "extract", "edit_box", "slider", "translate", "ocr_start", "ocr_fail", "camera", "screenshot",
            "clear_notifications", "keyboard_shown", "keyboard_hidden",
            "speech_pause", "speech_resume", "typing", "text_select",
            "toggle_on", "toggle_off",
            "app_change",
            "gesture_fail",
            "device_lock")
        val LABELS = intArrayOf(
            R.string.snd_k_focus, R.string.snd_k_focus_action, R.string.snd_k_activate, R.string.snd_k_long_press, R.string.snd_k_scroll, R.string.snd_k_edge,
            R.string.snd_k_gesture, R.string.snd_k_error, R.string.snd_k_window, R.string.snd_k_toggle, R.string.snd_k_ocr,
            R.string.snd_k_swipe_right, R.string.snd_k_swipe_left, R.string.snd_k_swipe_up, R.string.snd_k_swipe_down,
            R.string.snd_k_swipe_back_forth, R.string.snd_k_tap_multi, R.string.snd_k_hold_multi, R.string.snd_k_swipe_multi, R.string.snd_k_first_item, R.string.snd_k_last_item, R.string.snd_k_next_item,
            R.string.snd_k_prev_item, R.string.snd_k_scroll_left, R.string.snd_k_scroll_right, R.string.snd_k_scroll_up, R.string.snd_k_scroll_down,
            R.string.snd_k_copy, R.string.snd_k_copy_append, R.string.snd_k_charger_on, R.string.snd_k_charger_off, R.string.snd_k_battery_low, R.string.snd_k_reader_on, R.string.snd_k_reader_off,
            R.string.snd_k_speech_on, R.string.snd_k_speech_off, R.string.snd_k_progress, R.string.snd_k_screen_off, R.string.snd_k_screen_on, R.string.snd_k_unlock, R.string.snd_k_back, R.string.snd_k_selectable,
            R.string.snd_k_switch_on, R.string.snd_k_switch_off, R.string.snd_k_check_on, R.string.snd_k_check_off, R.string.snd_k_link,
            R.string.snd_k_actionable, R.string.snd_k_expandable, R.string.snd_k_menu_focus,
            R.string.snd_k_editable, R.string.snd_k_not_focusable, R.string.snd_k_actions_available,
            R.string.snd_k_load_complete, R.string.snd_k_page_change, R.string.snd_k_cancel, R.string.snd_k_timer_duration,
            R.string.snd_k_hour_chime, R.string.snd_k_popup, R.string.snd_k_notification,
            R.string.snd_k_gesture_start, R.string.snd_k_gesture_end, R.string.snd_k_timer_start, R.string.snd_k_timer_end,
            R.string.snd_k_asr_start, R.string.snd_k_asr_end, R.string.snd_k_asr_success, R.string.snd_k_asr_fail, R.string.snd_k_asr_cancel,
            R.string.snd_k_charge_full, R.string.snd_k_prev_text, R.string.snd_k_next_text,
            R.string.snd_k_volume_up, R.string.snd_k_volume_down,
            R.string.snd_k_delete_text, R.string.snd_k_paste, R.string.snd_k_actions_menu, R.string.snd_k_extract,
            R.string.snd_k_edit_box, R.string.snd_k_slider,
            R.string.snd_k_translate, R.string.snd_k_ocr_start, R.string.snd_k_ocr_fail,
            R.string.snd_k_camera, R.string.snd_k_screenshot, R.string.snd_k_clear_notifications,
            R.string.snd_k_keyboard_shown, R.string.snd_k_keyboard_hidden,
            R.string.snd_k_speech_pause, R.string.snd_k_speech_resume, R.string.snd_k_typing, R.string.snd_k_text_select,
            R.string.snd_k_toggle_on, R.string.snd_k_toggle_off,
            R.string.snd_k_app_change,
            R.string.snd_k_gesture_fail,
            R.string.snd_k_device_lock
        )

        /**
         * True for focus and focus_action (kind ≤ 1), first and last item (19, 20), 41 through 46
         * (selectable to link), actionable, expandable, edit box and slider.
         */
        fun isStepSound(kind: Int): Boolean =
            kind <= 1 || kind == FIRST_ITEM || kind == 20 || kind in SELECTABLE until ACTIONABLE ||
                kind == ACTIONABLE || kind == EXPANDABLE || kind == EDIT_BOX || kind == SLIDER

        /**
         * Activate, long press, edge and error always play; first and last item only when they
         * differ from previous, so 19 after 19 gives false and 20 after 19 gives true.
         */
        fun mustPlay(kind: Int, previous: Int): Boolean =
            kind == ACTIVATE_KIND || kind == LONG_PRESS || kind == EDGE || kind == ERROR_KIND ||
                (kind == FIRST_ITEM || kind == 20) && kind != previous

        /** Index of the selected pack; classic when unset or unknown. */
        fun packIndex(): Int {
            // An empty setting means classic; an unknown id, where indexOf gives -1, also maps to
            // 0.
            val index = PACKS.indexOf(Core.get("sound_pack").ifEmpty { CLASSIC })
            return if (index < 0) 0 else index
        }

        /**
         * Throws for a kind outside KINDS.
         */
        fun source(kind: Int): String = Core.get("ec_src_${KINDS[kind]}")

        /**
         * All three must hold: fast_mode exactly "0", the VOICEOVER pack selected, and vo_pacing
         * anything but "0".
         */
        fun voPacing(): Boolean =
            Core.get("fast_mode") == "0" && Core.get("sound_pack") == VOICEOVER && Core.get("vo_pacing") != "0"
    }
}
