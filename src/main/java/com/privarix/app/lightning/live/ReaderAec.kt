package com.privarix.app.lightning.live

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Acoustic echo canceller for the reader's own speech: a partitioned-block
 * frequency-domain adaptive filter (PBFDAF) fed with the reader's PCM as reference,
 * with spectral step normalization, double-talk detection and live delay alignment.
 */
object ReaderAec {
    const val RATE = 16_000

    const val N = 64 // step size & block length
    const val P = N // partitions — 64 blocks = 256 ms tail
    const val TAIL_MS = 256
    const val CONSTRAIN = 8 // partitions whose taps are constrained per block (round robin)

    /** Partitioned-block frequency-domain NLMS filter; the echo path is modelled over [P] blocks. */
    class Pbfdaf(private val mu: Double = 1.0) {
        private val M = 2 * N
        private val B = N + 1
        private val xr = Array(P) { DoubleArray(B) } // reference spectra — ring re/im
        private val xi = Array(P) { DoubleArray(B) }
        private val wr = Array(P) { DoubleArray(B) } // filter spectra (full)
        private val wi = Array(P) { DoubleArray(B) }
        private val pw = DoubleArray(B) { 1.0 } // smoothed reference power (init 1.0)
        private var head = 0
        private var rr = 0 // next partition to constrain
        private val last = DoubleArray(N) // previous reference block (zeros at start)

        // conv = smoothed mic/residual ratio (dB) of blocks outside double-talk.
        var conv = 0.0
            private set
        var echoPow = 0.0 // filtered-reference power
            private set
        var micPow = 0.0 // mic power
            private set
        var outPow = 0.0 // cleaned power
            private set
        var dtBlocks = 0L // double-talk block count
            private set

        /** Process N mic/ref samples → N cleaned mic samples. */
        fun process(ref: DoubleArray, mic: DoubleArray, out: DoubleArray) {
            // The reference ring is walked backwards. head always holds the newest block, and
            // (head + pp) % P holds the block pp blocks older, which pairs with filter partition
            // pp.
            head = (head + P - 1) % P // newest slot first (oldest is head+1)
            // Overlap-save: the previous N reference samples followed by the current N give one 2N
            // = 128 point frame. At start, last is zero.
            val x = DoubleArray(M).also {
                System.arraycopy(last, 0, it, 0, N); System.arraycopy(ref, 0, it, N, N)
            }
            // Save this block so it becomes the first half of the next frame.
            System.arraycopy(ref, 0, last, 0, N)
            val xre = x.copyOf(); val xim = DoubleArray(M)
            fft(xre, xim, false)
            // For a real input, bins N+1..M-1 mirror bins 1..N-1, so only the B = N + 1 bins 0..N
            // are stored.
            xr[head] = xre.copyOfRange(0, B); xi[head] = xim.copyOfRange(0, B)
            for (b in 0 until B) { // smoothed ref power
                // One-pole smoothing of each bin's power, with a weight of 0.1 on the new value.
                // pw starts at 1.0 so the step normalization never divides by a bare regularizer
                // on the first blocks.
                pw[b] = 0.9 * pw[b] + 0.1 * (xr[head][b] * xr[head][b] + xi[head][b] * xi[head][b])
            }
            val accr = DoubleArray(M); val acci = DoubleArray(M)
            for (pp in 0 until P) {
                val slot = (head + pp) % P
                for (b in 0 until B) {
                    accr[b] += xr[slot][b] * wr[pp][b] - xi[slot][b] * wi[pp][b]
                    acci[b] += xr[slot][b] * wi[pp][b] + xi[slot][b] * wr[pp][b]
                }
            }
            // Rebuild the mirrored negative bins (conjugate symmetry) so the inverse FFT of the
            // half spectrum gives a real signal.
            for (k in 1 until N) { accr[M - k] = accr[k]; acci[M - k] = -acci[k] }
            fft(accr, acci, true)
            // In overlap-save, only the last N outputs are free of circular wrap. The first N are
            // discarded.
            val echo = DoubleArray(N) { accr[N + it] }
            val er = DoubleArray(M); val ei = DoubleArray(M)
            var pe = 0.0; var pm = 0.0; var po = 0.0
            for (k in 0 until N) {
                // The error goes in the second half of er and the first half stays zero. This is
                // the overlap-save error frame whose spectrum drives the update.
                out[k] = mic[k] - echo[k]; er[N + k] = out[k]
                pe += echo[k] * echo[k]; pm += mic[k] * mic[k]; po += out[k] * out[k]
            }
            echoPow = pe / N; micPow = pm / N; outPow = po / N
            fft(er, ei, false)
            // Double-talk: once the filter has converged, a residual well above the
            // converged floor (4x the expected residual) means the near end is speaking.
            val gate = conv > ReaderGate.CANCELLED_DB && po > 10.0.pow(-conv / 10) * (4.0 * pm)
            if (!gate && pm > 0.0 && po > 0.0) {
                // Outside double-talk, conv follows 10·log10(mic/residual) with a weight of 0.02
                // per block, about 50 blocks (200 ms) of memory.
                conv = log10(pm / po) * 10 * 0.02 + conv * 0.98
            }
            // During double-talk the step drops 50×, so near-end speech barely disturbs the
            // learned echo path.
            val mueff = if (gate) mu * 0.02 else mu
            if (gate) dtBlocks += 1
            // The regularizer has a floor of 1000·N and otherwise is 5 % of the mean smoothed bin
            // power times N. It keeps the step bounded when the reference is quiet.
            val reg = maxOf(1000.0, pw.sum() / B * 0.05) * N
            for (b in 0 until B) {
                var px = 0.0
                for (pp in 0 until P) px += xr[pp][b] * xr[pp][b] + xi[pp][b] * xi[pp][b]
                // The normalizer per bin is the larger of the power summed over all P partitions
                // and N times the smoothed power, so a single loud block cannot inflate the step.
                val phiB = maxOf(px, N * pw[b])
                val a = mueff / (phiB + reg)
                val gr = a * er[b]; val gi = a * ei[b]
                // Gradient = conj(X_slot) · G, accumulated into partition pp, which matches the
                // delay pairing used when filtering.
                for (pp in 0 until P) { // conj(X) * G
                    val slot = (head + pp) % P
                    wr[pp][b] += xr[slot][b] * gr + xi[slot][b] * gi
                    wi[pp][b] += xr[slot][b] * gi - xi[slot][b] * gr
                }
            }
            // Constrain CONSTRAIN partitions per block to N taps each (round robin).
            val tr = DoubleArray(M); val ti = DoubleArray(M)
            // Eight of the P = 64 partitions are constrained per call, so every partition is
            // constrained once every 8 blocks (32 ms). rr carries the position across calls.
            for (step in 0 until CONSTRAIN) {
                val pp = rr
                rr = (rr + 1) % P
                for (b in 0 until B) { tr[b] = wr[pp][b]; ti[b] = wi[pp][b] }
                for (k in 1 until N) { tr[M - k] = tr[k]; ti[M - k] = -ti[k] } // rfftn recon
                fft(tr, ti, true)
                // Zeroing taps N..M-1 keeps each partition an N-tap filter, so the
                // frequency-domain product stays a linear convolution and not a circular one.
                for (k in N until M) tr[k] = 0.0
                ti.fill(0.0)
                // Back to the frequency domain. Only bins 0..N are kept again.
                fft(tr, ti, false)
                for (b in 0 until B) { wr[pp][b] = tr[b]; wi[pp][b] = ti[b] }
            }
        }

        /** Clear the adaptive filter and the reference history. */
        fun reset() {
            for (p in 0 until P) { wr[p].fill(0.0); wi[p].fill(0.0); xr[p].fill(0.0); xi[p].fill(0.0) }
            last.fill(0.0); pw.fill(1.0); conv = 0.0
        }

        /**
         * Align the converged taps to a NEW delay (in blocks): block j's gain becomes
         * block (j+delta)'s, nothing invented at the ends.
         */
        fun shift(delta: Int) {
            if (delta == 0) return
            // A shift of P or more blocks leaves no overlapping taps, so the filter starts over.
            if (abs(delta) >= P) { reset(); return }
            val nwr = Array(P) { DoubleArray(B) }
            val nwi = Array(P) { DoubleArray(B) }
            for (p in 0 until P) {
                // Partition p takes the taps of partition p + delta. Destinations whose source
                // falls outside 0..P-1 stay zero.
                val src = p + delta
                if (src in 0 until P) {
                    System.arraycopy(wr[src], 0, nwr[p], 0, B)
                    System.arraycopy(wi[src], 0, nwi[p], 0, B)
                }
            }
            for (p in 0 until P) { wr[p] = nwr[p]; wi[p] = nwi[p] }
        }
    }

    /**
     * The live chain: one mic stream, one reference stream, processed block-by-block in
     * order from a single thread. The reference delay is estimated live ([DelayEst]) and
     * applied as a ring read offset; when the estimate moves, [Pbfdaf.shift] realigns the
     * converged taps.
     */
    class Chain(src: Src? = null) {
        val ref = ReaderRef()
        private val source: Src = src ?: ref
        private val c = Pbfdaf(mu = 1.0)
        private val de = DelayEst()
        private var bulk = -1 // current bulk delay (blocks, unpadded), -1 = none yet
        private val rb = DoubleArray(N)
        private val mb = DoubleArray(N)
        private val ob = DoubleArray(N)
        var lastActive = false // the last call's verdict: did the canceller run?
            private set
        var refMs = 0L // ms of non-silent reference cancelled
            private set
        var resets = 0 // times the taps were realigned to a moved delay
            private set

        // Accumulated over blocks with a non-silent reference; read by erleAndReset.
        private var eMic = 0.0 // Σ micpow
        private var eOut = 0.0 // Σ outpow

        /** Levels of the last call's blocks, floored at −120 dB. */
        var lastIn = -120.0 // mic feeding the canceller
            private set
        var lastOut = -120.0 // residual the canceller produced
            private set
        var lastRef = -120.0 // reference
            private set

        /**
         * Power relative to 16-bit full scale (32768²) gives dBFS. Zero or negative power maps to
         * the −120 dB floor.
         */
        private fun lvl(p: Double) = if (p <= 0.0) -120.0 else 10.0 * log10(p / (32768.0 * 32768.0))

        /** Mic/residual ratio (dB) since the last call (0 when nothing was cancelled). */
        fun erleAndReset(): Double {
            val erle = if (eOut > 0.0 && eMic > 0.0) db(eMic) - db(eOut) else 0.0
            eMic = 0.0; eOut = 0.0
            return erle
        }

        /** Current bulk delay in ms, -1 = none yet. */
        val delayMs: Int get() = if (bulk < 0) -1 else bulk * N * 1000 / RATE

        val erleDb: Double get() = c.conv

        /**
         * Clean ONE mic frame in place at media-time [nowMs]; the frame is split into
         * whole-N blocks and any sub-block remainder passes through raw. Returns true iff
         * a block with a non-silent reference was cancelled; false ⇒ pass-through.
         */
        fun process(frame: ShortArray, n: Int, nowMs: Long): Boolean {
            lastActive = false; lastRef = -120.0
            // 16 samples per ms at 16 kHz. nowMs marks the frame's end, so subtracting n gives its
            // first sample.
            val base = 16 * nowMs - n // this frame's mic samples, media-clock coordinates
            // 9600 samples = 600 ms of look-back, which covers the largest delay seedDelayMs
            // accepts.
            if (!source.active(base - 9600)) return false // reference idle → stand down
            var off = 0; var acted = false
            var sIn = 0.0; var sOut = 0.0; var sRef = 0.0; var nB = 0
            while (off + N <= n) {
                for (k in 0 until N) mb[k] = frame[off + k].toDouble()
                // Live delay estimate from the block we're about to cancel.
                source.read(base + off, rb)
                de.push(rb, mb)
                val est = de.delayBlocks
                if (est >= 0) {
                    // The bulk delay is published 8 blocks (32 ms) short of the estimate, so the
                    // filter's early partitions can absorb the estimate's jitter.
                    val pub = maxOf(0, est - 8)
                    val old = maxOf(bulk, 0)
                    // A first estimate within 8 blocks needs no bulk offset. The taps are kept as
                    // they are.
                    if (bulk < 0 && pub <= 8) {
                        bulk = 0
                    } else if (pub < old || pub - old > 34) {
                        // Delay moved beyond what the filter covers: realign the converged taps.
                        c.shift(pub - old)
                        bulk = pub
                        resets++
                    } else if (bulk < 0) bulk = 0
                }
                // Run the filter when the delayed reference has energy or a bulk delay exists.
                var refE = 0.0; source.read(base + off - maxOf(bulk, 0) * N, rb)
                for (k in 0 until N) refE += rb[k] * rb[k]
                if (refE > 0.0 || bulk >= 0) {
                    c.process(rb, mb, ob)
                    // The output is clamped to the 16-bit range before narrowing. Otherwise Short
                    // conversion would wrap loud residuals.
                    for (k in 0 until N) frame[off + k] = ob[k].toInt().coerceIn(-32768, 32767).toShort()
                    // Level averages include blocks that ran only because a bulk delay exists,
                    // even when the reference was silent.
                    sIn += c.micPow; sOut += c.outPow; sRef += refE / N; nB += 1
                    if (refE > 0.0) {
                        acted = true; refMs += 4L // 4 ms per block
                        eMic += c.micPow; eOut += c.outPow
                    }
                }
                off += N
            }
            if (nB > 0) { lastIn = lvl(sIn / nB); lastOut = lvl(sOut / nB); lastRef = lvl(sRef / nB) }
            lastActive = acted
            return acted
        }

        /** Seed the bulk delay (ms) until the estimator locks. */
        fun seedDelayMs(ms: Int) { if (bulk < 0 && ms in 0..600) bulk = ms * RATE / 1000 / N }
    }

    /** A reference stream at media-clock sample positions. */
    interface Src {
        fun active(pos: Long): Boolean
        fun read(pos: Long, out: DoubleArray)
    }

    /**
     * Reference ring at media-clock positions (16 samples per ms); positions never
     * written or already overwritten read as zeros.
     */
    class ReaderRef : Src {
        @Volatile var end = 0L // one-past the last written sample
            private set

        /** Media time (ms) of the reference stream's last written chunk. */
        @Volatile var lastAudioMs: Long = 0
            private set
        private val size = RATE * 30 // 30 s
        private val ring = ShortArray(size)
        private var utt = Int.MIN_VALUE

        /**
         * Active when pos is no more than 8000 samples (500 ms) past the written end and has not
         * yet been overwritten in the 30 s ring.
         */
        override fun active(pos: Long) = pos < end + 8000 && end - pos < size

        /** One PCM chunk of reference audio in media-clock ms. Rates normalize to 16 kHz. */
        @Synchronized
        fun audio(utterance: Int, mediaMs: Long, pcm: ShortArray, rateHz: Int) {
            val norm = if (rateHz == RATE) pcm else resample(pcm, rateHz, RATE)
            // A new utterance, or a gap of more than 1 s (RATE samples), moves end forward to the
            // chunk's media position. maxOf ensures end never moves backwards.
            if (utterance != utt || end < 16 * mediaMs - RATE) {
                val to = maxOf(end, 16 * mediaMs)
                // Skipped positions are cleared so they read as silence, not audio from an earlier cycle.
                for (s in maxOf(end, to - size) until to) ring[(s % size).toInt()] = 0
                end = to; utt = utterance
            }
            // The write position wraps modulo the 30 s ring, overwriting the oldest audio.
            for (i in norm.indices) ring[((end + i) % size).toInt()] = norm[i]
            end += norm.size
            lastAudioMs = mediaMs
        }

        @Synchronized
        override fun read(pos: Long, out: DoubleArray) {
            for (i in out.indices) {
                val s = pos + i
                // Positions at or beyond end, or a full ring or more behind it, read as silence.
                out[i] = if (s >= 0 && s < end && s > end - size) ring[(s % size).toInt()].toDouble() else 0.0
            }
        }

        /** Zero everything written from [mediaMs] on and end the current utterance. */
        @Synchronized
        fun stop(mediaMs: Long) {
            val from = 16 * mediaMs
            if (end > from) {
                // Only the samples in from..end are cleared. Earlier audio stays readable.
                for (s in from until end) ring[(s % size).toInt()] = 0
                end = from
            }
            utt = Int.MIN_VALUE
        }
    }

    /**
     * Passthrough reader gate: decides whether a block is reader-only while the reference
     * is playing; samples are never altered.
     *
     * The speaker→mic gain self-calibrates per session from strongly-tracking blocks;
     * after [LEARN_N] of them, a mic quieter than the gain model predicts plus [NEAR_DB]
     * counts as reader-only.
     */
    class ReaderGate {
        companion object {
            const val REF_MIN_DB = -70.0 // reference playing
            const val LOUD_REF_DB = -45.0 // ref >> room noise → tracking is meaningful
            const val LEARN_DB = 10.0 // cancellation this strong ⇒ faster gain learning
            const val NEAR_DB = 8.0 // mic this far over predicted ⇒ user near end
            const val OUTLIER_DB = 10.0 // learn cap: a blip above this is user, not reader
            const val LEARN_N = 10 // blocks of tracking before the gain model arms
            const val CANCELLED_DB = 6.0 // mic-over-residual bar for a cancelled block
        }

        var gain = 0.0 // session speaker→mic gain estimate (dB)
            private set
        var learned = 0 // tracking blocks seen this session
            private set
        var conv = 0.0 // smoothed mic-over-residual (dB) of tracking blocks
            private set
        var skipped = 0 // diagnostics: blocks the gate flagged
            private set

        /** @param ringDb reader reference level, same tap as [micDb]. */
        fun readerOnly(active: Boolean, micDb: Double, echoDb: Double, ringDb: Double, cancelled: Boolean): Boolean {
            var gate = false
            // Written as !(x < min) so a NaN level still counts as a playing reference.
            if (active && !(ringDb < REF_MIN_DB)) {
                val cut = micDb - echoDb
                if (ringDb > LOUD_REF_DB && micDb > -65) { // strong reference: fold it in
                    val g = micDb - ringDb
                    // The first strong block sets the gain directly. Later blocks are smoothed in.
                    if (learned == 0) { gain = g; learned++ }
                    else if (g < gain + OUTLIER_DB) {
                        val rate = if (cut >= LEARN_DB) 0.1 else 0.05
                        gain = g * rate + (1 - rate) * gain; learned++; conv = 0.05 * cut + conv * 0.95
                    }
                }
                // && binds tighter than ||. A well-cancelled block gates on its own. Otherwise the
                // gain model is used, and only while tracking conv is below 10 dB.
                gate = cut >= CANCELLED_DB ||
                    conv < 10.0 && learned >= LEARN_N && micDb < ringDb + gain + NEAR_DB
                if (gate) skipped++
            }
            return gate
        }

        /** Clear the skip counter. */
        fun reset() { skipped = 0 }
    }

    /**
     * Live reference-delay estimator: correlates the log-energy envelopes of reference
     * and mic blocks over lags of 0..150 blocks, with a low-excitation gate and a
     * match-quality gate that HOLD the previous estimate, and a jump hysteresis (a jump
     * is taken only when two estimates in a row agree).
     */
    class DelayEst {
        companion object {
            const val MIN_ENV_STD = 0.02 // window excitation gate
            const val MIN_CORR = 0.30 // match-quality gate
            const val AGREE_BLOCKS = 3 // jump hysteresis
        }
        private val H = 512 // envelope history in blocks (~2 s)
        private val ref = DoubleArray(H)
        private val mic = DoubleArray(H)
        private var n = 0L
        /** Current estimate in blocks, -1 = none. */
        var delayBlocks = -1
            private set
        var score = 0.0
            private set
        var rejected = 0
            private set
        var jumps = 0
            private set
        private var pending = -1

        private fun env(s: DoubleArray): Double {
            var e = 0.0
            for (v in s) e += v * v
            return log10(e / s.size + 1.0) // log mean power
        }

        fun push(refBlock: DoubleArray, micBlock: DoubleArray) {
            val slot = (n % H).toInt()
            ref[slot] = env(refBlock); mic[slot] = env(micBlock)
            n += 1
            // Nothing is estimated until the 512-block history is full. After that, an estimate
            // runs every 125 blocks (500 ms).
            if (n < H || n % 125 != 0L) return // ~0.5 s cadence after the window fills
            // win = 362. Since n ≥ H, every index n - win + i - l with l ≤ 150 stays non-negative.
            val win = H - 150 // newest mic envelopes; the reference is read up to 150 blocks earlier
            val e = DoubleArray(win) { mic[((n - win + it) % H).toInt()] }
            val em = e.average(); val es = sqrt(e.sumOf { (it - em) * (it - em) }) + 1e-9
            // The per-sample standard deviation of the mic envelope below MIN_ENV_STD means too
            // little excitation. The old estimate is held and any pending jump is dropped.
            if (es / sqrt(win.toDouble()) < MIN_ENV_STD) { pending = -1; return } // hold
            var best = 0.0; var bl = -1
            for (l in 0..150) { // lag in blocks
                var rm = 0.0
                for (i in 0 until win) rm += ref[((n - win + i - l) % H).toInt()]
                rm /= win
                var num = 0.0; var rs = 0.0
                for (i in 0 until win) {
                    val w = ref[((n - win + i - l) % H).toInt()] - rm
                    num += (e[i] - em) * w; rs += w * w
                }
                // This is the Pearson correlation of the mic and lagged reference envelopes. The
                // 1e-9 terms avoid division by zero on a flat reference.
                val c = num / (sqrt(rs) * es + 1e-9)
                if (c > best) { best = c; bl = l }
            }
            if (best <= MIN_CORR) { pending = -1; return } // no confident match: hold, don't lock anywhere
            val cur = delayBlocks
            // A jump of more than AGREE_BLOCKS from the current estimate is taken only if the
            // previous rejected candidate lies within AGREE_BLOCKS of it.
            if (cur >= 0 && abs(bl - cur) > AGREE_BLOCKS) {
                if (pending >= 0 && abs(bl - pending) <= AGREE_BLOCKS) { delayBlocks = bl; score = best; pending = -1; jumps++ }
                else { pending = bl; rejected++ }
            } else { delayBlocks = bl; score = best; pending = -1 }
        }
    }

    // ── twiddle FFT (in place, n power of two, forward: exp(-2πi…), inverse normalized) ──
    fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Bit-reversal permutation. For inverse FFTs the 1/n scale is applied at the end.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        while (len <= n) {
            val ang = 2.0 * PI / len * (if (inverse) 1.0 else -1.0)
            val wrc = cos(ang); val wic = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                for (k in 0 until len / 2) {
                    val ur = re[i + k]; val ui = im[i + k]
                    val vr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi
                    val vi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr
                    re[i + k] = ur + vr; im[i + k] = ui + vi
                    re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi
                    val nwr = wr * wrc - wi * wic; wi = wr * wic + wi * wrc; wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
        if (inverse) {
            val scale = 1.0 / n
            for (i in 0 until n) { re[i] *= scale; im[i] *= scale }
        }
    }

    /** Linear resample. */
    fun resample(x: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || x.isEmpty()) return x
        // Output length is scaled by to/from. For example, 441 samples at 22050 Hz become 320 at
        // 16 kHz.
        val n = (x.size.toLong() * to / from).toInt(); val r = from.toDouble() / to
        val o = ShortArray(n)
        for (i in 0 until n) {
            val p = i * r; val k = p.toInt(); val f = p - k
            // Indices are clamped to the last sample, so the final output points repeat it rather
            // than read past the end.
            val v = x[minOf(k, x.size - 1)] * (1 - f) + x[minOf(k + 1, x.size - 1)] * f
            o[i] = v.toInt().coerceIn(-32768, 32767).toShort()
        }
        return o
    }

    /**
     * The 1e-9 offset keeps zero power finite, at about −90 dB.
     */
    fun db(p: Double) = 10.0 * log10(p + 1e-9)
}
