/*
 * Turns 20 ms frames of 16-bit little-endian PCM into barge-in decisions while a reply plays.
 * level converts each buffer to a dBFS value, and the classes below take one such value per frame.
 * BargeIn tracks noise and echo floors and fires once enough frames exceed a threshold built from
 * both. SoftCheck and BargeVerify then count voiced frames over a short window and answer true,
 * false, or null while undecided. GateCap, MaskGate and FxPath add gating and path learning, guard
 * limits peaks in place through a Guard object kept between calls, and ReplyStats collects
 * per-reply figures for one log line.
 */
package com.privarix.app.lightning.live

import java.util.Locale
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Logique acoustique côté micro : détection de barge-in pendant la réponse, suivi du bruit et
 * du plancher d'écho, vérifications de parole, limiteur de crête et statistiques de réponse.
 */
object LtMic {
    /**
     * Frame length used to turn frame counts into milliseconds in elapsedMs and in
     * ReplyStats.line.
     */
    const val FRAME_MS = 20

    const val FX_PATH_MIN_DB = -40.0
    const val FX_PATH_MAX_DB = 0.0
    const val FX_PATH_DEFAULT_DB = -20.0

    const val FX_PATH_MARGIN_DB = 6.0
    const val FX_LOUD_DB = -45.0

    const val CAND_DUCK_DB = -15.0

    /**
     * A null reference is never own playback. Otherwise the reference must be louder than -45 dB
     * and the mic must sit below ref + path + 6. For example, with ref -20 and path -20, any mic
     * level under -34 dB counts as own playback.
     */
    fun fxOwn(mic: Double, ref: Double?, path: Double = FX_PATH_DEFAULT_DB): Boolean =
        ref != null && ref > FX_LOUD_DB && mic < ref + path + FX_PATH_MARGIN_DB

    const val CAND_MARGIN_DB = 7.0
    const val CAND_MIN_DB = -46.0
    const val CAND_NOISE_MARGIN_DB = 12.0
    const val CAND_ANY_NEED = 7

    const val ECHO_CAP_DB = -45.0
    const val ECHO_FLOOR_CAP_DB = -38.0

    /**
     * Example with echo -50 and noise -70: the echo term is min(-50,-38)+7 = -43 and the noise
     * term is max(-58,-46) = -46, so the threshold is -43. Because echo is capped at -38, the echo
     * term never exceeds -31.
     */
    fun candThreshold(echo: Double, noise: Double): Double =
        max(min(echo, ECHO_FLOOR_CAP_DB) + CAND_MARGIN_DB, max(noise + CAND_NOISE_MARGIN_DB, CAND_MIN_DB))

    const val CONFIRM_MS = 1200L
    const val CHUNK_IGNORE_MS = 150L
    const val SOFT_MIN_DB = -48.0
    const val SOFT_NEED = 6
    const val SOFT_FRAMES = 30
    const val SOFT_SKIP = 1
    const val SOFT_DUCK_DB = -15.0
    const val DUCK_RAMP_MS = 20

    val SOFT_GAIN: Float = 10.0.pow(SOFT_DUCK_DB / 20.0).toFloat()

    const val CONFIRM_WINDOW_MS = 1500L
    /**
     * The text checks come before the timeout, so a final result or non-blank unflagged text after
     * 1500 ms still returns true. A null result means keep waiting.
     */
    fun stageB(elapsed: Long, sttFinal: Boolean, heardText: String?, endFlagged: Boolean): Boolean? = when {
        sttFinal -> true
        heardText != null && heardText.isNotBlank() && !endFlagged -> true
        elapsed >= CONFIRM_WINDOW_MS -> false
        else -> null
    }

    const val HELD_CONFIRM_MS = 2500L
    const val CAP_WINDOW = 15
    const val CAP_NEED = 11
    const val CAP_QUIET = 15
    const val STRONG_DB = 4.0

    /**
     * Builds each sample from an unsigned low byte and a sign-carrying high byte, then takes the
     * RMS over n/2 samples and returns dB relative to 32768. An odd trailing byte is ignored. For
     * example, a constant 16384 gives about -6 dB. Empty input, or an RMS below 1, gives -120.
     */
    fun level(pcm: ByteArray, n: Int): Double {
        val samples = n / 2
        if (samples == 0) return -120.0
        var sum = 0.0
        for (i in 0 until samples) {
            val s = ((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)).toShort().toDouble()
            sum += s * s
        }
        val rms = sqrt(sum / samples)
        return if (rms < 1.0) -120.0 else 20.0 * log10(rms / 32768.0)
    }

    fun heldNoWordResumes(gotWordLater: Boolean): Boolean = !gotWordLater

    /**
     * Gives up at 2500 ms only if no live word has arrived, and at 5000 ms in every case.
     */
    fun heldGiveUp(heldMs: Long, liveWordCount: Int): Boolean =
        (heldMs >= HELD_CONFIRM_MS && liveWordCount == 0) || heldMs >= 5000L

    /**
     * For example, with noise at -70 the bar is max(-55,-50) = -50, so a frame must exceed -50 dB.
     */
    fun isVoice(db: Double, noise: Double): Boolean = db > max(noise + 15.0, -50.0)

    /**
     * Holds three things: a 13-frame ring of hits and strong hits, a 15-frame ring of per-frame
     * excess over the threshold, and adaptive noise and echo floors. Noise, echo and onsetFloor
     * survive reset; only newSession restores echo and onsetFloor.
     */
    class BargeIn {
        private val win = BooleanArray(WINDOW)
        private val strongWin = BooleanArray(WINDOW)
        private var pos = 0
        private var count = 0
        private var strong = 0
        var run = 0
            private set
        private var frames = 0
        private var speakingFrames = 0
        private var voicedSum = 0.0
        private var voicedN = 0
        var noise = -70.0
            private set
        var echo = -60.0
            private set
        var onsetFloor = -120.0
            private set

        private val ex = DoubleArray(ENERGY_WINDOW)
        private var ep = 0
        private var exSum = 0.0
        private var exN = 0

        var firedBy = ""
            private set
        // Keeps a running sum and a count of positive entries by removing the overwritten value.
        // Sums below 1e-9 are snapped to zero so floating-point drift cannot leave a tiny residue.
        private fun pushEx(v: Double) {
            val old = ex[ep]
            exSum += v - old
            if (old > 0.0) exN--
            if (v > 0.0) exN++
            ex[ep] = v
            ep = (ep + 1) % ENERGY_WINDOW
            if (exSum < 1e-9) exSum = 0.0
        }

        // Takes one of three paths. When frozen while the speaker plays, the slot is cleared and
        // nothing fires. When the speaker is silent, the floors learn and all window state is
        // reset. Otherwise the frame is scored and may fire.
        fun feed(db: Double, spkActive: Boolean, frozen: Boolean = false, gap: Boolean = false): Boolean {
            frames++
            if (frozen && spkActive && gap && db < echo) echo = max(echo * 0.97 + db * 0.03, max(noise, -60.0))
            if (frozen && spkActive) {
                speakingFrames++
                if (win[pos]) count--
                win[pos] = false
                if (strongWin[pos]) strong--
                strongWin[pos] = false
                pos = (pos + 1) % WINDOW
                run = 0
                pushEx(0.0)
                return false
            }
            if (!spkActive) {
                // The floor drops fast and rises slowly. With noise -70, a frame at -80 gives -73,
                // while a frame at -40 gives only -69.85.
                noise = if (db < noise) noise * 0.7 + db * 0.3 else noise * 0.995 + db * 0.005
                echo = max(noise, max(-60.0, onsetFloor))
                speakingFrames = 0
                if (count > 0 || run > 0) reset()
                return false
            }
            speakingFrames++
            val thr = threshold
            // The first SETTLE (5) speaking frames can never count as hits, so the start of
            // playback cannot trigger a barge-in. speakingFrames restarts whenever the speaker
            // goes silent.
            val hit = db > thr && speakingFrames > SETTLE
            // Only non-hit frames move echo: down at 3% per frame, and up at 10% unless the frame
            // is flagged as a gap. Speech that scores as hits therefore never lifts its own
            // threshold.
            if (!hit) {
                if (db <= echo) {
                    echo = echo * 0.97 + db * 0.03
                } else if (!gap) {
                    echo = echo * 0.9 + db * 0.1
                }
            }
            if (echo > ECHO_FLOOR_CAP_DB) echo = ECHO_FLOOR_CAP_DB
            // The old slot value is subtracted before it is overwritten, so count and strong
            // always equal the hits in the last 13 frames.
            if (win[pos]) count--
            val st = hit && db >= thr + STRONG_DB
            win[pos] = hit
            if (hit) count++
            if (strongWin[pos]) strong--
            strongWin[pos] = st
            if (st) strong++
            pos = (pos + 1) % WINDOW
            run = if (hit) run + 1 else 0
            if (hit) {
                voicedSum += db
                voicedN++
            }
            // The excess above the threshold is capped at 12 dB, so a frame 20 dB over adds 12.
            // Non-hit frames push 0.
            pushEx(if (hit) (db - thr).let { if (it > ENERGY_FRAME_CAP_DB) ENERGY_FRAME_CAP_DB else it } else 0.0)
            // Only a hit frame can fire. It fires on 7 hits in the window, on 5 strong hits (at
            // least 4 dB over), or on 3 or more positive energy frames totalling 30 dB. For
            // example, three frames each 10 dB over fire on the third. firedBy records which test
            // fired.
            if (!hit) return false
            when {
                count >= CAND_ANY_NEED -> {
                    firedBy = "frames"
                    return true
                }
                strong >= 5 -> {
                    firedBy = "frames"
                    return true
                }
                exN >= ENERGY_MIN_FRAMES && exSum >= ENERGY_DB -> {
                    firedBy = "energy"
                    return true
                }
            }
            return false
        }

        val energy: Double get() = exSum
        val threshold: Double get() = candThreshold(echo, noise)
        val voicedAvg: Double get() = if (voicedN == 0) threshold else voicedSum / voicedN

        // Sets echo to max(echo, db-5) but never above -45, and raises onsetFloor to match. Later
        // silent-speaker frames then cannot drop echo below that floor. For example, db -40 gives
        // -45.
        fun learnFalseStop(db: Double) {
            reset()
            echo = min(max(echo, db - CAND_MARGIN_DB + 2.0), ECHO_CAP_DB)
            onsetFloor = max(onsetFloor, echo)
        }

        fun newSession() {
            reset()
            onsetFloor = -120.0
            echo = -60.0
        }

        fun reset() {
            win.fill(false); strongWin.fill(false)
            pos = 0; count = 0; strong = 0; run = 0; speakingFrames = 0
            voicedSum = 0.0; voicedN = 0
            ex.fill(0.0); ep = 0; exSum = 0.0; exN = 0
        }
    }

    /**
     * Noise is fixed when the check is built. The first frame is skipped, and frozen frames count
     * toward the window but never as voiced. The check returns true at 6 voiced frames above
     * max(noise+15, -48) and false at frame 30 (600 ms).
     */
    class SoftCheck(private val noise: Double) {
        var voiced = 0
            private set
        private var frames = 0

        val threshold: Double get() = max(noise + 15.0, SOFT_MIN_DB)

        fun feed(db: Double, frozen: Boolean = false): Boolean? {
            frames++
            if (frames <= SOFT_SKIP) return null
            if (!frozen && db > threshold) voiced++
            return when {
                voiced >= SOFT_NEED -> true
                frames >= SOFT_FRAMES -> false
                else -> null
            }
        }

        val elapsedMs: Int get() = frames * FRAME_MS
    }

    class BargeVerify(private val noise: Double) {
        var voiced = 0
            private set
        private var frames = 0

        /**
         * After the skipped frames, 3 voiced frames above max(noise+15, -50) are needed by frame
         * 19 (380 ms). True is tested before false, so a third voiced frame on frame 19 still
         * succeeds.
         */
        fun feed(db: Double, frozen: Boolean = false): Boolean? {
            frames++
            // Les 4 premières frames sont ignorées avant la fenêtre de vérification.
            if (frames <= 4) return null
            if (!frozen && db > max(noise + 15.0, VERIFY_MIN_DB)) voiced++
            return when {
                voiced >= VERIFY_NEED -> true
                frames >= 4 + VERIFY_FRAMES -> false
                else -> null
            }
        }

        val elapsedMs: Int get() = frames * FRAME_MS
    }

    const val VERIFY_FRAMES = 15
    const val VERIFY_NEED = 3
    const val VERIFY_MIN_DB = -50.0

    const val NOISE_MARGIN_DB = 15.0
    const val MARGIN_DB = 13.5
    const val ABS_MIN_DB = -40.0

    /**
     * While acting, counts frames that are both frozen and strongly above echo+13.5, noise+15 and
     * -40 in a 15-frame ring. The gate opens at 11 such frames. Once open, it closes after 15
     * consecutive non-strong frames whether frozen or not, and closing clears the ring. opened
     * survives reset and is cleared only by newSession.
     */
    class GateCap {
        private val win = BooleanArray(CAP_WINDOW)
        private var pos = 0
        private var count = 0
        private var quiet = 0
        var open = false
            private set
        var opened = 0
            private set

        fun feed(db: Double, acting: Boolean, frozen: Boolean, bi: BargeIn): Boolean {
            if (!acting) {
                reset()
                return false
            }
            val strong = db > max(bi.echo + MARGIN_DB, max(bi.noise + 15.0, -40.0))
            val hit = frozen && strong
            if (win[pos]) count--
            win[pos] = hit
            if (hit) count++
            pos = (pos + 1) % CAP_WINDOW
            if (!open && count >= CAP_NEED) {
                open = true
                opened++
            }
            if (open) {
                quiet = if (strong) 0 else quiet + 1
                if (quiet >= CAP_QUIET) {
                    open = false
                    quiet = 0
                    win.fill(false)
                    count = 0
                }
            }
            return open
        }

        fun newSession() {
            reset()
            opened = 0
        }

        fun reset() {
            win.fill(false)
            pos = 0
            count = 0
            quiet = 0
            open = false
        }
    }

    /** Limiteur de crête sur du PCM 16 bits little-endian, appliqué en place. */
    fun guard(b: ByteArray, n: Int, g: Guard) {
        // The peak is measured first. If gain times peak exceeds 29000, gain becomes 29000/peak;
        // for example, a peak of 32000 gives about 0.906. Otherwise gain recovers 2% per call up
        // to 1. Gain is kept in Guard, so buffers after a loud one stay attenuated while it
        // recovers. At 0.999 or above, the buffer is left untouched.
        val samples = n / 2
        var peak = 0
        for (i in 0 until samples) {
            val v = abs(((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort().toInt())
            if (v > peak) peak = v
        }
        val p = peak.toDouble()
        if (g.gain * p > LIMIT) g.gain = LIMIT / p else g.gain = min(1.0, g.gain * 1.02)
        if (g.gain >= 0.999) return
        for (i in 0 until samples) {
            val s = ((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort().toDouble()
            // toInt truncates toward zero. The result is written back low byte first.
            val v = (g.gain * s).toInt().coerceIn(-32768, 32767)
            b[2 * i] = (v and 0xFF).toByte()
            b[2 * i + 1] = ((v shr 8) and 0xFF).toByte()
        }
    }

    /**
     * Carries the limiter gain between guard calls. Only code in the same module can change it.
     */
    class Guard {
        var gain: Double = 1.0
            internal set
    }

    const val WINDOW = 13
    const val NEED = 11
    const val SETTLE = 5
    const val ENERGY_DB = 30.0
    const val ENERGY_WINDOW = 15
    const val ENERGY_FRAME_CAP_DB = 12.0
    const val ENERGY_MIN_FRAMES = 3

    const val TAIL_FRAMES = 4

    const val CAND_PREROLL_MS = 300

    const val CAND_NEED = 5
    const val CHAT_PREROLL_MS = 400
    const val LIMIT = 29000
    const val MASK_MAX_MS = 45_000L

    /**
     * While acting, mask returns true until more than 45 s have passed since acting began. After
     * that it returns false and sets tripped, which is volatile so other threads see it. Leaving
     * the acting state rearms the gate but never clears tripped.
     */
    class MaskGate {
        @Volatile
        var tripped = false
        private var since = -1L
        private var released = false

        fun mask(acting: Boolean, now: Long): Boolean {
            if (!acting) {
                since = -1
                released = false
                return false
            }
            if (since < 0) since = now
            if (!released && now - since > MASK_MAX_MS) {
                released = true
                tripped = true
            }
            return !released
        }
    }

    /**
     * The default is clamped to [-40, 0]. feed skips a null or quiet reference, a mic below -90,
     * and any mic-minus-ref more than 6 dB above the current gain. Otherwise it moves gain 5%
     * toward mic minus ref. For example, gain -20 with mic -50 and ref -20 becomes -20.5.
     */
    class FxPath(default: Double = FX_PATH_DEFAULT_DB) {
        var gain: Double = default.coerceIn(FX_PATH_MIN_DB, FX_PATH_MAX_DB)
            private set
        var learned = 0
            private set

        fun feed(mic: Double, ref: Double?) {
            if (ref == null || ref <= FX_LOUD_DB || mic < -90.0) return
            val target = mic - ref
            if (target > gain + FX_PATH_MARGIN_DB) return
            gain = (gain * 0.95 + target * 0.05).coerceIn(FX_PATH_MIN_DB, FX_PATH_MAX_DB)
            learned++
        }
    }

    /**
     * Each frame updates the counts over the threshold, the longest consecutive run, and the gated
     * frames seen while the speaker was active. heldOver is a TreeMap keyed by why, with blank
     * mapped to "gate", so the log lists its keys in sorted order.
     */
    class ReplyStats {
        var frames = 0
            private set
        var over = 0
            private set
        var longest = 0
            private set
        private var run = 0
        var gated = 0
            private set
        var maxDb = -120.0
            private set
        private var sum = 0.0
        var lastThr = -120.0
            private set
        val heldOver = TreeMap<String, Int>()
        var lastEcho = -120.0
            private set
        var lastNoise = -120.0
            private set
        var bestEnergy = 0.0
            private set

        fun energy(e: Double) {
            if (e > bestEnergy) bestEnergy = e
        }

        fun frame(db: Double, thr: Double, echo: Double, noise: Double, spkActive: Boolean, why: String = "") {
            frames++
            sum += db
            if (db > maxDb) maxDb = db
            lastThr = thr
            lastEcho = echo
            lastNoise = noise
            if (spkActive) gated++
            if (spkActive && db > thr) heldOver[why.ifBlank { "gate" }] = (heldOver[why.ifBlank { "gate" }] ?: 0) + 1
            if (db > thr) {
                over++
                run++
                if (run > longest) longest = run
            } else {
                run = 0
            }
        }

        val avgDb: Double get() = if (frames == 0) -120.0 else sum / frames

        /**
         * Uses Locale.US so decimals always print with a dot. The duration shown is frames times
         * 20 ms.
         */
        fun line(heard: Boolean): String =
            "%s: reply %d ms, mic max %.0f avg %.0f dB, thr %.0f dB (echo floor %.0f, noise %.0f), frames over thr %d (longest run %d, need %d of %d (%.0f dB+ over) or %.0f dB in %d ms, best %.0f dB), gated %d%s".format(
                Locale.US,
                if (heard) "barge" else "barge miss",
                frames * FRAME_MS, maxDb, avgDb, lastThr, lastEcho, lastNoise, over, longest,
                CAND_NEED, WINDOW, STRONG_DB, ENERGY_DB, ENERGY_WINDOW * FRAME_MS, bestEnergy, gated,
                if (heldOver.isEmpty()) "" else " (over thr held: " + heldOver.entries.joinToString(", ") { "${it.key} ${it.value}" } + ")",
            )

        /**
         * Leaves lastThr, lastEcho and lastNoise unchanged, so they keep their old values until
         * the next frame call.
         */
        fun reset() {
            frames = 0
            over = 0
            longest = 0
            gated = 0
            maxDb = -120.0
            sum = 0.0
            run = 0
            heldOver.clear()
            bestEnergy = 0.0
        }
    }
}
