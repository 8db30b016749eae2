/*
 * Cancels the echo of the app's own playback from 16 kHz mic frames and decides when a frame holds
 * nothing but that echo. Playback is written into two PlayRef rings at the output rate. On each
 * process call, two HeadFollow trackers turn reported play positions into read heads, and the
 * interpolated voice and fx samples are summed into a reference stored in a MicRing that
 * ReaderAec.Chain reads. Health can switch to a bypass that only measures levels, while Gate
 * learns the echo path gap and, through echoOnly, flags frames whose residual is within the
 * expected echo level.
 */
package com.privarix.app.lightning.live

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * outRate is the playback rate; the mic side is fixed at 16 kHz, so 24 kHz output advances 1.5
 * playback samples per mic sample.
 */
class SelfAec(private val outRate: Int = 24000) {

    val bypassed: Boolean
        get() = health.bypassed

    val clipping: Boolean
        get() = mic < clipUntil

    /**
     * While bypassed these getters report process's own measurements, and lastOut returns the
     * input level because nothing is cancelled then.
     */
    val lastActive: Boolean
        get() = if (bypassed) bActive else chain.lastActive

    val lastIn: Double
        get() = if (bypassed) bIn else chain.lastIn

    val lastOut: Double
        get() = if (bypassed) bIn else chain.lastOut

    val lastRef: Double
        get() = if (bypassed) bRef else chain.lastRef

    /**
     * When bypassed the gate gets an ERLE of 0 dB, which fails both trust thresholds, so this
     * returns false. Each call still pushes one frame into the gate's history, so its lookback
     * only matches time when it is called once per processed frame.
     */
    fun echoOnly(): Boolean = gate.echoOnly(
        if (bypassed) bActive else chain.lastActive,
        if (bypassed) bIn else chain.lastIn,
        if (bypassed) bIn else chain.lastOut,
        if (bypassed) bRef else chain.lastRef,
        if (bypassed) 0.0 else erleForGate,
        delayMs)

    fun erleAndReset(): Double = chain.erleAndReset()

    /**
     * Gate.seed ignores the gain once the gate has learned anything or when the gain is outside
     * -80 to 20 dB.
     */
    fun seed(delayMs: Int, gain: Double?) {
        chain.seedDelayMs(delayMs)
        gain?.let { gate.seed(it) }
    }

    val voice = PlayRef()
    val fx = PlayRef()
    private val ff = HeadFollow(outRate / 16000.0)

    /**
     * Count of mic samples processed; it is also the ring write position and, divided by 16, the
     * millisecond time passed to the chain.
     */
    private var mic = 0L
    private val ring = MicRing()

    private val fv = HeadFollow(outRate / 16000.0)
    private val chain = ReaderAec.Chain(ring)
    /**
     * refBuf and keep hold 640 samples, so n must not exceed 640 or the loops and copies fail.
     */
    private val refBuf = DoubleArray(640)
    /**
     * Counts n/16 ms per frame with any non-zero reference; a 320-sample frame adds 20.
     */
    var refMs = 0L
        private set
    var frames = 0L
        private set
    val delayMs: Int
        get() = chain.delayMs
    val erleDb: Double
        get() = chain.erleDb
    private val keep = ShortArray(640)
    var kept = 0L
        private set
    var held = 0L
        private set
    val health = Health()
    private var bIn = -120.0
    private var bRef = -120.0
    val gate = Gate()

    private var bActive = false
    /**
     * For one second after a clip the ERLE is capped at 8 dB: an untrusted gate needs more than 8
     * dB, so it cannot become trusted, while a trusted one (4 dB threshold) can stay trusted.
     */
    val erleForGate: Double
        get() {
            val e = erleDb
            return if (clipping) minOf(e, CLIP_ERLE_DB) else e
        }

    /**
     * Returns null while the delay is negative. The gain is included only after LEARN_N updates;
     * seed sets learned to half of that, so a seeded gain is passed on only after five more
     * confirmations.
     */
    fun learnedForNext(): Pair<Int, Double?>? {
        val d = delayMs
        if (d < 0) return null
        val g = if (gate.learned >= Gate.LEARN_N) gate.gain else null
        return Pair(d, g)
    }

    private var clipUntil = Long.MIN_VALUE / 4
    var clips = 0
        private set

    fun process(
        frame: ShortArray,
        n: Int,
        vPos: Long,
        vActive: Boolean,
        vGain: Float,
        fPos: Long,
        fActive: Boolean,
    ): Boolean {
        // playback samples per mic sample (mic runs at 16 kHz)
        val step = outRate / 16000.0
        val fp = fv.next(vPos, vActive, n)
        val fpF = ff.next(fPos, fActive, n)
        var any = false
        for (i in 0 until n) {
            var r = 0.0
            // With 24 kHz output, mic sample i reads playback position head + 1.5 i, interpolated.
            if (fp != null) r += vGain * voice.sample(fp + i * step)
            if (fpF != null) r += fx.sample(fpF + i * step)
            refBuf[i] = r
            if (r != 0.0) any = true
        }
        // Stored before mic advances, so ring index k pairs with mic sample k.
        ring.put(mic, refBuf, n)
        mic += n
        if (any) refMs += n / 16
        System.arraycopy(frame, 0, keep, 0, n)
        var hot = 0
        for (i in 0 until n) {
            val v = frame[i].toInt()
            if (v >= CLIP || v <= -CLIP) hot++
        }
        // Two or more samples at or beyond ±32000 mark a clip; clipping lasts 16000 mic samples
        // (one second) past this frame's end.
        if (hot >= 2) {
            clipUntil = mic + 8000 * 2
            clips++
        }
        // Measures levels only and leaves frame untouched; health gets the input level as both in
        // and out, so only its ERL average moves, which is what lets it leave bypass.
        if (bypassed) {
            var sIn = 0.0
            var sRef = 0.0
            for (i in 0 until n) {
                val s = frame[i].toInt().toDouble()
                sIn += s * s
                sRef += refBuf[i] * refBuf[i]
            }
            val nf = n.toDouble()
            bIn = SelfAec.lvl(sIn / nf)
            bRef = if (any) SelfAec.lvl(sRef / nf) else -120.0
            bActive = any
            if (any) {
                frames++
                health.frame(true, bIn, bIn, bRef, trusted = false)
            }
            return any
        }
        // mic was already advanced, so the time passed is this frame's end in milliseconds.
        val echoing = chain.process(frame, n, mic / 16)
        health.frame(echoing, chain.lastIn, chain.lastOut, chain.lastRef, gate.trusted)
        if (!echoing) return echoing
        frames++
        // restore the raw frame when cancelling made it louder or the gate isn't trusted yet
        if (chain.lastOut > chain.lastIn + 0.5) {
            // kept counts restores because output was more than 0.5 dB above input; held counts
            // restores made only because the gate is untrusted.
            System.arraycopy(keep, 0, frame, 0, n)
            kept++
        } else if (!gate.trusted) {
            System.arraycopy(keep, 0, frame, 0, n)
            held++
        }
        return echoing
    }

    /**
     * The default size is 720000 samples, 30 s at 24 kHz.
     */
    class PlayRef(private val size: Int = 24000 * 60 / 2) {
        private var start = 0L

        @Volatile
        var end = 0L
            private set
        private val ring = ShortArray(size)

        @Synchronized
        fun put(pos: Long, pcm: ShortArray, off: Int = 0, count: Int = pcm.size) {
            // A write starting a full ring or more behind end is dropped.
            if (pos < end - size)
                return
            // A gap after end is zero-filled, at most one ring's worth, so old samples are not
            // read as audio.
            if (pos > end) {
                var i = end
                while (i < pos && i < end + size) {
                    ring[(i % size).toInt()] = 0
                    i++
                }
            }
            for (i in 0 until count) ring[((pos + i) % size).toInt()] = pcm[off + i]
            end = max(end, pos + count)
        }

        /**
         * Decodes little-endian 16-bit PCM; an odd trailing byte is ignored.
         */
        fun putBytes(pos: Long, bytes: ByteArray, off: Int = 0, count: Int = bytes.size) {
            val n = count / 2
            val s = ShortArray(n)
            ByteBuffer.wrap(bytes, off, n * 2).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(s)
            put(pos, s)
        }

        @Synchronized
        fun sample(p: Double): Double {
            val i = floor(p).toLong()
            val f = p - i
            return at(i) * (1 - f) + at(i + 1) * f
        }

        @Synchronized
        fun reset() {
            start = 0
            end = 0
        }

        private fun at(pos: Long): Double {
            if (pos < start || pos >= end || pos < end - size)
                return 0.0
            return ring[(pos % size).toInt()].toDouble()
        }
    }

    class HeadFollow(private val ratio: Double) {
        var pos = -1.0
            private set
        var jumps = 0
            private set

        /**
         * Inactive: the head parks on the reported position and null is returned. Active: after a
         * resync the head sits one frame behind the report, then advances ratio*n per call and
         * closes 5% of the gap. With ratio 1.5 and n 320, a first report of 10000 returns 9520 and
         * sets pos to 10000; a next report of 10500 returns 10000 and sets pos to 10481.
         */
        fun next(mic: Long, active: Boolean, n: Int): Double? {
            if (!active) {
                pos = mic.toDouble()
                return null
            }
            // An error over JUMP (0.1 s at 24 kHz) resyncs instead of smoothing.
            if (pos < 0 || abs(mic - (pos + ratio * n)) > JUMP) {
                pos = mic - ratio * n
                jumps++
            }
            val head = pos
            // advance by one frame and pull 5% toward the reported position
            pos = head + ratio * n + (mic - (head + ratio * n)) * 0.05
            return head
        }

        companion object {
            const val JUMP = 2400.0
        }
    }

    /**
     * 64000 slots hold 4 s of reference at 16 kHz, indexed by mic sample position.
     */
    class MicRing(private val size: Int = 64000) : ReaderAec.Src {
        private var end = 0L
        private val ring = ShortArray(size)
        private var lastLoud = Long.MIN_VALUE / 4
        /**
         * Active until 8000 samples (half a second) after the last non-zero reference sample.
         */
        override fun active(pos: Long): Boolean = pos < lastLoud + 8000

        @Synchronized
        fun put(pos: Long, xs: DoubleArray, n: Int) {
            for (i in 0 until n) {
                // Values are truncated and clamped, so an overflowing voice plus fx sum saturates.
                val v = xs[i].toInt().coerceIn(-32768, 32767)
                ring[((pos + i) % size).toInt()] = v.toShort()
                if (v != 0) lastLoud = pos + i
            }
            end = pos + n
        }

        @Synchronized
        override fun read(pos: Long, out: DoubleArray) {
            for (i in out.indices) {
                val p = pos + i
                out[i] = if (p in 0..<end && p > end - size) ring[(p % size).toInt()].toDouble() else
                    0.0
            }
        }
    }

    class Gate {
        private val hist = DoubleArray(64) { -120.0 }
        private var hp = 0
        var gain = 0.0
            private set
        var learned = 0
            private set
        private var erlSum = 0.0
        private var erlN = 0
        var lastErl = 0.0
            private set
        var lastExpect = -120.0
            private set
        var lastRefEff = -120.0
            private set
        var trusted = false
            private set
        var skipped = 0
            private set

        fun erlAndReset(): Double {
            val v = if (erlN > 0) erlSum / erlN else 0.0
            erlSum = 0.0
            erlN = 0
            return v
        }

        /**
         * The seed starts learned halfway to LEARN_N.
         */
        fun seed(dbGain: Double) {
            if (learned == 0 && dbGain in -80.0..20.0) {
                gain = dbGain
                learned = LEARN_N / 2
            }
        }

        fun echoOnly(
            active: Boolean,
            micDb: Double,
            outDb: Double,
            refDb: Double,
            erlDb: Double,
            delayMs: Int = -1,
        ): Boolean {
            hist[hp] = if (active) refDb else -120.0
            hp = (hp + 1) % hist.size
            // loudest reference over the echo delay plus a hold time (20 ms per frame)
            val look = if (delayMs >= 0) delayMs + HOLD_MS else UNKNOWN_DELAY_MS + HOLD_MS
            // Delay 140 ms gives 440 ms, 22 frames; unknown delay gives 900 ms, 45 frames; 1000 ms
            // gives 65, clamped to 64. The newest entry is always included.
            val frames = (look / 20).coerceAtLeast(1).coerceAtMost(hist.size)
            var eff = -120.0
            for (i in 1..frames) eff =
                maxOf(eff, hist[(hp - i + hist.size) % hist.size])
            lastRefEff = eff
            if (eff < MIN_REF_DB) {
                trusted = false
                return false
            }
            val erl = micDb - eff
            lastErl = erl
            // Learns only from frames where at least 6 dB was removed and the mic is above -65 dB;
            // the first sets gain, later ones are averaged 0.9/0.1.
            if (micDb - outDb >= CANCELLED_DB && micDb > -65.0) {
                gain = if (learned == 0) erl else 0.9 * gain + 0.1 * erl
                learned++
            }
            // With eff -40, gain -10 and ERLE 15, the expectation is -65 dB, so output below -55
            // dB counts as echo only.
            lastExpect = eff + gain - maxOf(erlDb, 0.0)
            // Trust turns on above 8 dB ERLE and turns off only at 4 dB or less.
            trusted = learned >= LEARN_N && erlDb > if (trusted) TRUST_OFF_DB else TRUST_ON_DB
            erlSum += lastErl
            erlN++
            val predict = trusted && outDb < lastExpect + RES_MARGIN_DB
            if (predict) skipped++
            return predict
        }

        companion object {
            const val LEARN_N = 10
            const val MIN_REF_DB = -70.0
            const val CANCELLED_DB = 6.0
            const val PRIOR_DB = 6.0
            const val RES_MARGIN_DB = 10.0
            const val TRUST_ON_DB = 8.0
            const val TRUST_OFF_DB = 4.0
            const val HOLD_MS = 300
            const val UNKNOWN_DELAY_MS = 600
        }
    }

    class Health {
        var erl = Double.NaN
            private set
        private var wIn = 0.0
        private var wOut = 0.0
        private var wN = 0
        var bypassed = false
            private set
        var why = ""
            private set
        var changes = 0
            private set
        var lastWindowErle = 0.0
            private set
        private var bad = 0

        fun frame(echoing: Boolean, micDb: Double, outDb: Double, refDb: Double, trusted: Boolean) {
            // Frames without echo, with reference below -60 dB or with mic below -100 dB change
            // nothing.
            if (!echoing || refDb < MIN_REF_DB || micDb < -100.0) return
            val pt = micDb - refDb
            // slow average; sudden upward outliers get a much smaller weight
            erl = if (erl.isNaN()) pt
            else {
                // A frame more than 6 dB above the average moves it by 0.5% instead of 2%.
                val up = pt > erl + OUTLIER_DB
                (if (up) 0.995 else 0.98) * erl + (if (up) 0.005 else 0.02) * pt
            }
            // While bypassed only ERL is tracked; above -22 dB the canceller turns back on with a
            // fresh window and bad count.
            if (bypassed) {
                if (erl > EXIT_ERL_DB) {
                    bypassed = false
                    changes++
                    bad = 0
                    why = String.format(
                        Locale.US,
                        "our sound is loud at the mic again (%.0f dB): software canceller on", erl)
                }
                return
            }
            // Sums are linear power, so the window ERLE is power-weighted over 150 qualifying
            // frames.
            wIn += 10.0.pow(micDb / 10)
            wOut += 10.0.pow(outDb / 10)
            wN++
            if (wN < WINDOW_FRAMES) return
            val erleWindow = 10 * log10((wIn + 1e-30) / (wOut + 1e-30))
            lastWindowErle = erleWindow
            wIn = 0.0
            wOut = 0.0
            wN = 0
            // A bad window has output more than 3 dB above input while untrusted; any other window
            // resets the count.
            if (erleWindow < DIVERGE_DB && !trusted) bad++ else bad = 0
            // ERL -35 dB with two bad windows bypasses; four bad windows bypass at any ERL.
            val hopeless = (bad >= BAD_PLATFORM && erl < PLATFORM_ERL_DB) || bad >= BAD_ANY
            if (hopeless) {
                bypassed = true
                changes++
                why = String.format(
                    Locale.US,
                    "ERLE %.0f dB in %d windows, our sound %.0f dB at the mic (the platform AEC already removes it): software canceller bypassed",
                    erleWindow, bad, erl)
                bad = 0
            }
        }

        companion object {
            const val WINDOW_FRAMES = 150
            const val PLATFORM_ERL_DB = -30.0
            const val BAD_PLATFORM = 2
            const val BAD_ANY = 4
            const val DIVERGE_DB = -3.0
            const val EXIT_ERL_DB = -22.0
            const val MIN_REF_DB = -60.0
            const val OUTLIER_DB = 6.0
        }
    }

    companion object {
        /**
         * A mean square of 32768² is 0 dB, one 100 times smaller is -20 dB; zero or less gives
         * -120.
         */
        fun lvl(v: Double): Double = if (v <= 0) -120.0 else 10 * log10(v / (32768.0 * 32768.0))
        const val CLIP = 32000
        const val CLIP_ERLE_DB = 8.0
    }
}
