package com.privarix.app.lightning

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.privarix.app.shortcuts.SoundCreditsActivity
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Sound effects of the assistant: the catalogue of effect and ambience ids, the `[sfx:NAME]` tags
 * of a reply, the queue of effects asked for by tools, and the players. An effect is played from
 * `assets/sfx/<id>.ogg` when the app carries one, else it is made as PCM from the effect's family.
 */
object LtSfx {

    /** Ids a tool may ask for; animals come from [LtAnimals]. */
    val EFFECTS: List<String> = (listOf(
        "laugh", "laugh_man_hearty", "evil_laugh", "applause", "crowd_cheer_big", "ding", "ding_dong",
        "correct", "wrong", "wrong_buzzer", "win", "lose", "game_start", "tick", "clock_chime", "suspense",
        "gasp", "scream", "scream_man", "scream_woman", "scream_crowd", "thunder", "thunder_crack",
        "door_creak", "door_open_wood", "door_close_wood", "door_slam_heavy", "door_lock", "knock_heavy",
        "footsteps", "wind_gust", "wind_strong", "wings_flap", "glass_break", "explosion", "punch", "slap",
        "sword_clash", "sword_draw", "magic_sparkle", "teleport", "heartbeat_fast", "whoosh", "splash",
        "phone_ring", "car_horn", "whistle", "sigh", "yawn", "sneeze", "cough", "kiss", "page_flip",
        "rps_rock_paper", "rps_rock_scissors", "rps_scissors", "rps_reveal",
    ) + LtAnimals.IDS).distinct()

    /** Effects that take a length in seconds. */
    val LOOPS: List<String> = listOf("tick", "heartbeat_fast", "applause", "footsteps")

    /** Clock sounds, which games may use while a question is timed. */
    val CLOCKS: Set<String> = setOf("tick", "clock_chime")

    /** Ambience loops for [Ambience.set]. */
    val SCENES: List<String> = listOf(
        "rain", "thunderstorm", "forest", "ocean", "night", "cafe", "space", "castle", "haunted",
        "village", "desert", "jungle", "river", "campfire", "underwater", "market", "cave", "snow",
    )

    /** Plays of each effect id in this process, for the usage log. */
    val USES: MutableMap<String, Int> = ConcurrentHashMap()

    /** Text normalisation shared by every cue matcher. */
    object Cues {
        private val MARKS = Regex("[\\u064B-\\u0652\\u0670\\u0640]")

        /** Arabic letters folded to one form (hamza seats, taa marbuta, alif maqsura), marks and
         *  tatweel dropped. Case is left as it is. */
        fun norm(s: String): String = MARKS.replace(s, "")
            .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
            .replace('\u0629', '\u0647').replace('\u0649', '\u064A')
    }

    /** One piece of a reply: text to speak, then the effect placed after it. */
    data class Seg(val text: String, val fx: String?)

    private val TAG = Regex("\\[\\s*sfx\\s*:\\s*([A-Za-z_ -]+?)(?:\\s*:\\s*(\\d+))?\\s*]")

    @Volatile private var app: Context? = null
    private val queued = ConcurrentLinkedQueue<String>()
    private val played = ConcurrentHashMap<String, Long>()

    /** While a Live session runs, effect tokens go to [liveHook], or wait in [liveQueue]. */
    @Volatile var live = false
    @Volatile var liveHook: ((String) -> Unit)? = null
    val liveQueue: MutableCollection<String> = ConcurrentLinkedQueue()
    @Volatile var liveOut: Player? = null
    @Volatile var ambience: Ambience? = null
    @Volatile private var kept: Pool? = null
    private val durations = ConcurrentHashMap<String, Long>()

    fun ensure(c: Context) {
        if (app == null) app = c.applicationContext
    }

    /** The effects switch of [LightningSettings.sfx], read from the same preference. */
    fun sfxOn(c: Context): Boolean =
        c.applicationContext.getSharedPreferences("fmd_lightning", Context.MODE_PRIVATE).getBoolean("", true)

    /** The catalogue id for a name as a model or user wrote it, or null when none fits. */
    fun of(raw: String): String? {
        val n = raw.trim().trim('[', ']').removePrefix("sfx:").substringBefore(':').substringBefore('+')
            .trim().lowercase(Locale.ROOT).replace(Regex("[\\s-]+"), "_")
        if (n.isEmpty()) return null
        if (n in EFFECTS) return n
        EFFECTS.firstOrNull { family(it) == n }?.let { return it }
        return LtAnimals.fromUser(raw)
    }

    /** A playable token: the id, and a count (seconds or ticks) when one was given. */
    fun token(fx: String, n: Int): String = if (n > 0) "$fx:$n" else fx

    /** A token back into its id and count (0 when none). */
    fun parse(token: String): Pair<String, Int> {
        val t = token.substringBefore('+').trim()
        return t.substringBefore(':') to (t.substringAfter(':', "").toIntOrNull() ?: 0)
    }

    /** The family of an effect: its first word, so laugh_man_hearty and laugh are one. */
    fun family(id: String): String = parse(id).first.substringBefore('_').trimEnd { it.isDigit() }

    /** The ambience scene named, "off" to stop it, or null when there is no such scene. */
    fun scene(s: String): String? {
        val n = s.trim().lowercase(Locale.ROOT).replace(' ', '_')
        return when {
            n in setOf("off", "none", "stop", "") -> "off"
            n in SCENES -> n
            else -> null
        }
    }

    /** Did the user's words name the sound [id]? */
    fun namedIn(id: String, text: String): Boolean {
        if (text.isBlank()) return false
        val t = " " + Cues.norm(text).lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ") + " "
        val base = parse(id).first
        if (t.contains(" " + base.replace('_', ' ') + " ") || t.contains(" " + family(base) + " ")) return true
        return LtAnimals.fromUser(text)?.let { family(it) == family(base) } == true
    }

    /** The reply without its tags, and the effect tokens the tags name. */
    fun split(text: String): Pair<String, List<String>> =
        TAG.replace(text, " ").replace(Regex("[ \\t]{2,}"), " ").trim() to TAG.findAll(text).mapNotNull(SplitFxMapper).toList()

    /** The reply as speech pieces, each followed by the effect its tag placed there. */
    fun segments(text: String): List<Seg> {
        val out = ArrayList<Seg>()
        var at = 0
        for (m in TAG.findAll(text)) {
            val fx = SplitFxMapper(m)
            out += Seg(text.substring(at, m.range.first).trim(), fx)
            at = m.range.last + 1
        }
        val rest = text.substring(at).trim()
        if (rest.isNotEmpty() || out.isEmpty()) out += Seg(rest, null)
        return out
    }

    /** The segments without effects of [key]'s family (already played for the user's line). */
    fun without(segs: List<Seg>, key: String?): List<Seg> =
        if (key == null) segs else segs.map { if (it.fx != null && family(it.fx) == family(key)) it.copy(fx = null) else it }

    /** Speaks the segments in order with their effects, then plays the effects tools queued. */
    suspend fun perform(
        segs: List<Seg>, pending: List<String>,
        speak: suspend (String) -> Unit, playFx: suspend (String) -> Unit,
    ) {
        for (seg in segs) {
            if (seg.text.isNotBlank()) speak(seg.text)
            seg.fx?.let { playFx(it) }
        }
        for (fx in pending) playFx(fx)
    }

    fun queue(token: String) { queued.add(token) }

    /** Takes every queued token. */
    fun drain(): List<String> {
        val out = ArrayList<String>()
        while (true) out += queued.poll() ?: break
        return out
    }

    fun playedRecently(id: String, ms: Long, at: Long = System.currentTimeMillis()): Boolean =
        played[parse(id).first]?.let { at - it in 0 until ms } == true

    fun markPlayed(id: String) { played[parse(id).first] = System.currentTimeMillis() }

    fun clearPlayed() = played.clear()

    /** The effects part of the system prompt. */
    @JvmOverloads
    fun prompt(on: Boolean, live: Boolean = false, withLoops: Boolean = false): String {
        if (!on) return ""
        val how = if (live) "call play_sfx" else "write [sfx:NAME] right where it sounds"
        return "- SOUND EFFECTS: only in a story or game the user asked for, or when he asks for a sound; " +
            "$how. Effects: ${EFFECTS.joinToString(", ")}." +
            if (withLoops) " Loops take seconds as [sfx:NAME:SECONDS]: ${LOOPS.joinToString(", ")}." else ""
    }

    /** Effects a game or chat needs first are made or loaded first. */
    fun preloadOrderRank(name: String): Int = when {
        name in setOf("correct", "wrong", "win", "lose", "game_start", "tick") -> 0
        family(name) == "laugh" || name == "ding" -> 1
        name in SCENES -> 3
        else -> 2
    }

    fun openCredits(c: Context) {
        c.startActivity(Intent(c, SoundCreditsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Works out each effect's length once, so games can wait for an effect to end. */
    fun warmDurations(c: Context) {
        ensure(c)
        for (id in EFFECTS) durations.getOrPut(id) { Synth.make(id, 0).size * 1000L / Synth.RATE }
    }

    fun warmChat(c: Context) {
        ensure(c)
        val pool = kept ?: Pool(c.applicationContext).also { kept = it }
        Thread(LightningTaskRunnable(4, pool)).start()
    }

    @JvmStatic
    fun warmChatEffects(pool: Pool) {
        for (id in EFFECTS.withIndex().sortedWith(compareBy(PreloadRankKey, { it.index })).map { it.value })
            Pool.wantFromAssets(pool, id)
    }

    fun warmLive(c: Context, why: String) {
        ensure(c)
        val pool = kept ?: Pool(c.applicationContext).also { kept = it }
        for (id in listOf("correct", "wrong", "win", "lose", "game_start", "tick", "laugh", "ding"))
            Thread(SfxPoolRunnable(pool, id, 0)).start()
        liveOut ?: Player(c.applicationContext, true).also { liveOut = it }
    }

    @JvmStatic
    fun warmLiveEffect(pool: Pool, name: String) = Pool.wantFromAssets(pool, name)

    @JvmStatic
    fun releaseKeptPool() {
        kept?.clear()
        kept = null
    }

    /** Plays an effect at once on the live output. */
    fun playLiveNow(id: String) {
        val c = app ?: return
        (liveOut ?: Player(c, true).also { liveOut = it }).start(id, false)
    }

    /** Plays the tokens one after another on the live output. */
    @JvmStatic
    fun playLiveParts(tokens: List<*>) {
        for (t in tokens) {
            val id = t?.toString() ?: continue
            playLiveNow(id)
            Thread.sleep(minOf(durations[parse(id).first] ?: 800L, 1800L))
        }
    }

    /** Effect PCM by id, loaded from assets or made, kept until [clear]. */
    class Pool(private val c: Context) {
        private val pcm = ConcurrentHashMap<String, ShortArray>()

        fun get(token: String): ShortArray {
            val (id, n) = parse(token)
            return if (n > 0) Synth.make(id, n) else pcm.getOrPut(id) { Synth.make(id, 0) }
        }

        /** Effects held now. */
        val loaded: Int get() = pcm.size
        /** The last trickle: effects it made, ms it waited between them, ms until its first was ready. */
        @Volatile var trickled = 0
            private set
        @Volatile var waitedMs = 0L
            private set
        @Volatile var firstReadyMs = -1L
            private set
        /** Whether the last trickle got through the whole catalogue. */
        @Volatile var complete = false
            private set
        private val trickling = AtomicBoolean(false)

        /**
         * Makes the catalogue's effects, most used first, [stepMs] apart: with [primary] only the
         * most used (ranks 0 and 1), else the rest as a trickle that stops when its coroutine ends.
         * False when a trickle is already going on.
         */
        suspend fun preload(primary: Boolean = false, stepMs: Long = 0L): Boolean {
            val ids = EFFECTS.withIndex().sortedWith(compareBy(PreloadRankKey, { it.index })).map { it.value }
            if (primary) {
                for (id in ids) if (preloadOrderRank(id) <= 1) get(id)
                return true
            }
            if (!trickling.compareAndSet(false, true)) return false
            val t0 = System.currentTimeMillis()
            trickled = 0; waitedMs = 0L; firstReadyMs = -1L; complete = false
            try {
                for (id in ids) {
                    if (!currentCoroutineContext().isActive) return true
                    if (!pcm.containsKey(id)) {
                        get(id)
                        trickled++
                        if (firstReadyMs < 0) firstReadyMs = System.currentTimeMillis() - t0
                    }
                    if (stepMs > 0) { delay(stepMs); waitedMs += stepMs }
                }
                complete = true
            } finally { trickling.set(false) }
            return true
        }

        fun clear() = pcm.clear()

        internal fun asset(id: String): String? = "sfx/$id.ogg".takeIf {
            try { c.assets.open(it).close(); true } catch (_: Exception) { false }
        }

        companion object {
            /** Notes the effect in the pool; an asset file is played as it is, else it is made now. */
            @JvmStatic
            fun wantFromAssets(pool: Pool, name: String) {
                if (pool.asset(name) == null) pool.get(name)
            }
        }
    }

    /** Plays effects; [live] players are used by a Live session and keep their own output. */
    open class Player(c: Context, private val live: Boolean) {
        private val ctx = c.applicationContext
        private val pool = Pool(ctx)
        private val main = Handler(Looper.getMainLooper())
        @Volatile private var track: AudioTrack? = null
        @Volatile private var media: MediaPlayer? = null

        /** Starts the effect of [token] (stopping the one before); returns its length in ms, -1 for none. */
        open fun start(token: String, loop: Boolean): Long {
            val (id, n) = parse(token)
            val known = of(id) ?: id.takeIf { it in SCENES } ?: return -1L
            stop()
            USES.merge(known, 1, Int::plus)
            markPlayed(known)
            pool.asset(known)?.let { path ->
                return try {
                    val afd = ctx.assets.openFd(path)
                    MediaPlayer().also { mp ->
                        mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        mp.isLooping = loop
                        mp.setOnCompletionListener { it.release(); if (media === it) media = null }
                        mp.prepare(); mp.start()
                        media = mp
                    }.duration.toLong()
                } catch (_: Exception) { -1L }
            }
            val pcm = pool.get(token(known, n))
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(if (live) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(Synth.RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(Synth.RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), Synth.RATE / 5))
                .build()
            t.play()
            track = t
            // The first buffer goes at once; the rest, and a loop again and again until the player
            // stops or starts another effect, from a thread of its own.
            val bytes = java.nio.ByteBuffer.allocate(pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .also { it.asShortBuffer().put(pcm) }.array()
            val first = minOf(bytes.size, Synth.RATE / 5)
            t.write(bytes, 0, first)
            Thread {
                try {
                    if (bytes.size > first) t.write(bytes, first, bytes.size - first)
                    while (loop && track === t) t.write(bytes, 0, bytes.size)
                } catch (_: Exception) { }
            }.start()
            val ms = pcm.size * 1000L / Synth.RATE
            if (!loop) main.postDelayed({ if (track === t) stop() }, ms + 100)
            return ms
        }

        /** Starts the effect as [start] does, at [volume] (0 to 1) of its level. */
        fun start(token: String, volume: Float, loop: Boolean): Long {
            val ms = start(token, loop)
            try { track?.setVolume(volume); media?.setVolume(volume, volume) } catch (_: Exception) { }
            return ms
        }

        /** Plays one effect and waits until it ends, at most [maxMs]. */
        suspend fun playOne(token: String, maxMs: Long) {
            val ms = start(token, false)
            if (ms > 0) delay(minOf(ms, maxMs))
        }

        open fun stop() {
            track?.let { t -> track = null; try { t.stop() } catch (_: Exception) { }; t.release() }
            media?.let { m -> media = null; try { m.stop() } catch (_: Exception) { }; m.release() }
        }
    }

    /** A quiet loop of a scene under the voice. */
    class Ambience(c: Context, live: Boolean) {
        private val player = Player(c, live)
        @Volatile var current = "off"
            private set

        /** Plays the scene (or stops with "off"); false when there is no such scene. */
        fun set(name: String): Boolean {
            val sc = scene(name) ?: return false
            player.stop()
            current = sc
            if (sc != "off") player.start(sc, true)
            return true
        }
    }

    /** Effects made as 16-bit mono PCM: chimes, buzzers, clock ticks and shaped noise. */
    internal object Synth {
        const val RATE = 22050
        private val rnd = java.util.Random(7)

        fun make(id: String, n: Int): ShortArray {
            val f = family(id)
            return when {
                f == "tick" -> ticks(if (n > 0) n else 3)
                id in setOf("correct", "win", "game_start", "ding", "ding_dong", "clock_chime") || f == "bell" || f == "magic" ->
                    chime(if (id == "win" || id == "game_start") listOf(523.0, 659.0, 784.0, 1047.0) else listOf(880.0, 1319.0))
                id in setOf("wrong", "lose", "wrong_buzzer") -> buzz(if (id == "lose") 1.2 else 0.6)
                f == "heartbeat" -> beats(if (n > 0) n else 3)
                id in SCENES -> noise(4.0, if (id in setOf("rain", "river", "ocean", "underwater")) 0.35 else 0.08, 0.25, false)
                f in setOf("thunder", "explosion", "rumble", "earthquake") -> noise(2.0, 0.04, 0.9, true)
                else -> noise(if (n > 0) n.toDouble() else 0.7, 0.5, 0.7, true)
            }
        }

        private fun tone(out: ShortArray, from: Int, len: Int, hz: Double, amp: Double, decay: Double) {
            for (i in 0 until len) {
                if (from + i >= out.size) break
                val t = i.toDouble() / RATE
                val v = sin(2 * PI * hz * t) * amp * exp(-t * decay)
                out[from + i] = (out[from + i] + v * Short.MAX_VALUE).toInt().coerceIn(-32768, 32767).toShort()
            }
        }

        private fun chime(notes: List<Double>): ShortArray {
            val step = RATE / 8
            val out = ShortArray(step * notes.size + RATE / 2)
            notes.forEachIndexed { i, hz -> tone(out, i * step, RATE / 2, hz, 0.4, 6.0) }
            return out
        }

        private fun buzz(sec: Double): ShortArray {
            val out = ShortArray((sec * RATE).toInt())
            for (i in out.indices) {
                val t = i.toDouble() / RATE
                val sq = if (sin(2 * PI * (150.0 - 40.0 * t / sec) * t) >= 0) 0.3 else -0.3
                out[i] = (sq * Short.MAX_VALUE).toInt().toShort()
            }
            return out
        }

        private fun ticks(n: Int): ShortArray {
            val out = ShortArray(n * RATE)
            for (k in 0 until n) tone(out, k * RATE, RATE / 20, if (k % 2 == 0) 2000.0 else 1600.0, 0.5, 80.0)
            return out
        }

        private fun beats(n: Int): ShortArray {
            val out = ShortArray(n * RATE * 6 / 10)
            for (k in 0 until n) {
                tone(out, k * RATE * 6 / 10, RATE / 8, 60.0, 0.8, 25.0)
                tone(out, k * RATE * 6 / 10 + RATE / 6, RATE / 8, 55.0, 0.6, 25.0)
            }
            return out
        }

        /** Noise through a one-pole low-pass ([bright] 0..1), faded in and, when [fade], out. */
        private fun noise(sec: Double, bright: Double, amp: Double, fade: Boolean): ShortArray {
            val out = ShortArray((sec * RATE).toInt().coerceAtLeast(RATE / 10))
            var y = 0.0
            for (i in out.indices) {
                y += bright * (rnd.nextGaussian() * 0.3 - y)
                val t = i.toDouble() / out.size
                val env = minOf(1.0, t * 20) * (if (fade) exp(-t * 4) else 1.0)
                out[i] = (y * amp * env * Short.MAX_VALUE * 2).toInt().coerceIn(-32768, 32767).toShort()
            }
            return out
        }
    }
}
