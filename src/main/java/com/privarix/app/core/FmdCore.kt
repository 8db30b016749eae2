/*
 * Chooses, once per process, whether a native core or Kotlin reference code backs every analysis
 * call, and routes each call to that choice. The first read of engine runs load, which loads the
 * library, checks its ABI version and then replays fixed inputs through both implementations. The
 * native side is accepted only when every output matches, and the reason for any rejection is kept
 * in fallback and fallbackDetail. Stateless calls pick a path per call by reading engine. The
 * factories and the parser and batcher classes build either native-backed objects, which exchange
 * data through direct native-order ByteBuffers at fixed offsets, or thin Kotlin wrappers behind
 * the same interfaces.
 */
package com.privarix.app.core

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.LongBuffer

/**
 * The Rust-core front door.
 *
 * One facade, two interchangeable engines. On first use [load] tries the
 * native library; if it loads, the ABI version matches, AND the core
 * passes the self-tests against the Kotlin reference, the Rust engine
 * serves every symbol below. ANY failure on that chain falls back to the
 * Kotlin engine for the whole process. The engine is chosen once and
 * never mixed.
 *
 * State-holding analyzers ([newInstant], [newVolume], [newKeyDetector],
 * [GravityBatcher], [GeteventParser]) mirror the same choice: the Rust
 * instance handle and its direct-ByteBuffer plumbing are created ONLY
 * when the engine is Rust.
 */
object FmdCore {

    enum class Engine { RUST, KOTLIN }

    enum class Fallback {
        /** Nothing fell back. */
        NONE,

        NOT_INCLUDED,

        /** Library loaded but reported a different ABI version. */
        ABI_MISMATCH,

        /** ABI matched but a self-test disagreed with the Kotlin engine. */
        SELF_TEST,

        /** Loading the library or running the self-tests threw. */
        LOAD_ERROR,
    }

    /**
     * Written only inside load. It stays NONE when the native engine is chosen, and reading it
     * before engine has been touched shows NONE even if the native core is later rejected.
     */
    @Volatile var fallback: Fallback = Fallback.NONE; private set

    /** Human-readable detail of the fallback ("" when there is none). */
    @Volatile var fallbackDetail: String = ""; private set

    /**
     * Lazy, so the first read anywhere triggers load exactly once; Kotlin's default lazy is
     * synchronized, so concurrent first callers wait for the same result. Every facade call and
     * every constructor below reads it.
     */
    val engine: Engine by lazy { load() }

    /** Expected ABI version of the native core. */
    private const val ABI_VERSION = 10

    private const val TAG = "FmdCore"

    private fun load(): Engine {
        // Any Throwable, including a missing library or a native failure during the self-tests,
        // lands in the catch and selects Kotlin.
        val selected = try {
            System.loadLibrary("fmd_core")
            val v = FmdNative.version()
            // The version is checked before any self-test, so no battery call reaches a core
            // reporting another version; for example v = 9 records detail "9/10".
            if (v != ABI_VERSION) {
                fallback = Fallback.ABI_MISMATCH
                fallbackDetail = "$v/$ABI_VERSION"
                Engine.KOTLIN
            } else if (selfTest() && inputSelfTest()) {
                Engine.RUST
            } else {
                // The two batteries short-circuit, so inputSelfTest runs only if selfTest passed;
                // this branch leaves fallbackDetail empty.
                fallback = Fallback.SELF_TEST
                Engine.KOTLIN
            }
        } catch (t: Throwable) {
            fallback = Fallback.LOAD_ERROR
            // Detail is the exception's simple class name plus ": message" when the message is
            // non-null; a null message leaves just the class name.
            fallbackDetail = "${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}"
            Engine.KOTLIN
        }
        Log.i(TAG, "engine=$selected fallback=$fallback $fallbackDetail")
        return selected
    }

    /**
     * Runs the condition, logic, posture, instant-trigger, program and
     * volume-key batteries; every native result must match the Kotlin
     * reference.
     */
    fun selfTest(): Boolean {
        // --- condition battery ---
        val cfields = intArrayOf(1, 0, -1, 1, 2, 2)
        val cconds = intArrayOf(0, 1, 4, 10, 12, 19, 20)
        val creq = booleanArrayOf(true, true, true, true, false, true, true)
        val cfg = intArrayOf(-1, -1, -1, -1, -1, 1, 1)
        // A null native result fails the battery at once, as does any element that differs from
        // the Kotlin result.
        val rc = FmdNative.evalConditions(cconds, creq, cfg, cfields) ?: return false
        val kc = KotlinConditions.evalAll(cconds, creq, cfg, cfields)
        if (!rc.contentEquals(kc)) return false

        // --- logic battery ---
        val lconds = intArrayOf(1, 2, 0, 1)
        val lgroups = intArrayOf(0, 0, 1, 1)
        val llogic = intArrayOf(0, 1)
        // The same inputs are evaluated at the three mode values 0, 1 and 9, and each pair of
        // results must match.
        for (depth in intArrayOf(0, 1, 9)) {
            val rl = FmdNative.evalLogic(lconds, lgroups, llogic, depth) ?: return false
            val kl = KotlinConditions.evalLogic(lconds, lgroups, llogic, depth)
            if (!rl.contentEquals(kl)) return false
        }
        // Group index 3 has no entry in llogic, which holds two entries, so this checks that both
        // engines agree on a group outside the logic table.
        val glob = FmdNative.evalLogic(intArrayOf(1), intArrayOf(3), llogic, 0) ?: return false
        val kglob = KotlinConditions.evalLogic(intArrayOf(1), intArrayOf(3), llogic, 0)
        if (!glob.contentEquals(kglob)) return false

        // --- posture spot-check ---
        if (FmdNative.posture(0f, 9.8f, 0f, true, 0L, 1_000L) != 2) return false

        // --- instant triggers ---
        if (!instantSelfTest()) return false

        // --- gesture compiler battery ---
        if (!programSelfTest()) return false

        // --- volume-key state machine ---
        if (!keySelfTest()) return false

        return true
    }

    /**
     * Replays a fixed observe/tick/reset script through both instant
     * triggers, comparing the output after every step; exactly two
     * steps must fire.
     */
    private fun instantSelfTest(): Boolean {
        // The native instance is created before the try, so the finally frees it on every exit,
        // including each early false return.
        val h = FmdNative.instNew()
        val kt = KotlinInstantTrigger()
        try {
            val vr = LongArray(3); val vk = LongArray(3)
            val minMs = 400L
            val maxMs = 1500L
            val mask = 63
            // kind (0 = observe, 1 = tick, other = reset), slot, time
            val steps = arrayOf(
                longArrayOf(0, 2, 0), longArrayOf(1, 0, 400), longArrayOf(0, 3, 1000), longArrayOf(0, 6, 1200),
                longArrayOf(0, 3, 1300), longArrayOf(1, 0, 1700), longArrayOf(0, 6, 2000), longArrayOf(1, 0, 2400),
                longArrayOf(0, 3, 2500), longArrayOf(1, 0, 2900), longArrayOf(0, -1, 3000), longArrayOf(2, 0, 0),
                longArrayOf(0, 1, 4000), longArrayOf(1, 0, 4400), longArrayOf(0, 0, 5000), longArrayOf(1, 0, 5400),
            )
            // Counts the steps after which out[0] is non-negative; the script must produce exactly
            // two such steps.
            var fired = 0
            for (step in steps) {
                when (step[0]) {
                    0L -> {
                        val slot = step[1].toInt()
                        FmdNative.instObserve(h, slot, step[2], minMs, maxMs, mask, vr)
                        kt.observe(slot, step[2], minMs, maxMs, mask, vk)
                    }
                    1L -> {
                        FmdNative.instTick(h, step[2], minMs, maxMs, mask, vr)
                        kt.tick(step[2], minMs, maxMs, mask, vk)
                    }
                    else -> {
                        // Reset steps skip both the comparison and the fire count, because neither
                        // reset call takes an output array.
                        FmdNative.instReset(h); kt.reset()
                        continue
                    }
                }
                // vr and vk are reused across steps and compared after every observe or tick, so a
                // divergence at any single step fails the test.
                if (!vr.contentEquals(vk)) return false
                if (vr[0] >= 0) fired++
            }
            return fired == 2
        } finally {
            FmdNative.instFree(h)
        }
    }

    /**
     * Gesture compiler and value comparison vs their Kotlin references
     * on a handwritten battery.
     */
    private fun programSelfTest(): Boolean {
        // The empty kinds array is included, so both planners must also agree on a zero-length
        // input.
        val cases = arrayOf(
            intArrayOf(1, 0, 2, 0, 3, 5, 8, 7, 4),
            intArrayOf(6, 1, 8, 4, 7),
            intArrayOf(1, 3, 3, 4),
            intArrayOf(8),
            intArrayOf(),
        )
        for (c in cases) {
            val r = FmdNative.planProgram(c) ?: return false
            val k = KotlinProgram.plan(c)
            if (!r.contentEquals(k)) return false
        }
        // (mode, left, right)
        val mats = listOf(
            Triple(0, "\u0665", "5"),
            Triple(3, "12", "9"),
            Triple(2, "abc", "1"),
            Triple(6, "Hello", "ELL"),
            Triple(1, "a", "A"),
            Triple(11, " ", ""),
            Triple(9, "x.PNG", ".png"),
            Triple(99, "a", "a"),
        )
        // Each mode's single Int result must match, including the unlisted mode 99 and mode 11
        // with an empty right side.
        for ((op, l, r) in mats) {
            if (FmdNative.compareValues(op, l, r) != KotlinProgram.compare(op, l, r)) return false
        }
        return true
    }

    /**
     * Replays a fixed key/tick script through both volume machines,
     * comparing the output after every step, then checks the sequence
     * of emitted codes.
     */
    private fun keySelfTest(): Boolean {
        // The four timing values go to native as separate arguments and to Kotlin as this array,
        // in the same order.
        val timing = longArrayOf(600, 500, 1200, 700)
        val h = FmdNative.volNew()
        try {
            val kt = KotlinVolumeMachine()
            val vr = LongArray(8); val vk = LongArray(8)
            // kind (0 = key, other = tick), key, down, source, time
            val rows = arrayOf(
                longArrayOf(0, 0, 1, 0, 0), longArrayOf(0, 0, 0, 0, 60), longArrayOf(0, 0, 1, 0, 210),
                longArrayOf(1, 0, 0, 0, 810), longArrayOf(0, 0, 1, 1, 860), longArrayOf(0, 0, 0, 0, 1500),
                longArrayOf(1, 0, 0, 0, 5000), longArrayOf(0, 1, 1, 0, 6000), longArrayOf(0, 1, 0, 0, 6060),
                longArrayOf(0, 1, 1, 0, 6200), longArrayOf(0, 1, 0, 0, 6300), longArrayOf(1, 0, 0, 0, 7000),
                longArrayOf(0, 1, 1, 0, 9000), longArrayOf(1, 0, 0, 0, 9600), longArrayOf(0, 1, 0, 0, 9700),
                longArrayOf(0, 0, 1, 0, 12000), longArrayOf(0, 0, 0, 0, 12060), longArrayOf(0, 1, 1, 0, 12550),
                longArrayOf(0, 1, 0, 0, 12610), longArrayOf(0, 1, 1, 0, 12800), longArrayOf(0, 1, 0, 0, 12860),
                longArrayOf(0, 0, 1, 0, 13400), longArrayOf(0, 0, 0, 0, 13460), longArrayOf(1, 0, 0, 0, 14160),
            )
            val fired = ArrayList<Long>()
            for (row in rows) {
                if (row[0] == 0L) {
                    val key = row[1].toInt()
                    val down = row[2] == 1L
                    val source = row[3].toInt()
                    val atMs = row[4]
                    // The row's time serves as both the event time and the current time.
                    FmdNative.volOnKey(h, key, down, source, atMs, atMs,
                                       timing[0], timing[1], timing[2], timing[3], vr)
                    kt.onKey(key, down, source, atMs, atMs, timing, vk)
                } else {
                    FmdNative.volTick(h, row[4], timing[0], timing[1], timing[2], timing[3], vr)
                    kt.onTick(row[4], timing, vk)
                }
                if (!vr.contentEquals(vk)) return false
                val code = vr[1]
                if (code >= 0) fired.add(code)
                // When code 21 fires, out[6] must also equal the sequence code of keys 0, 1, 1, 0.
                if (vr[1] == 21L && vr[6] != KeyCodes.seqCode(listOf(0, 1, 1, 0))) return false
            }
            // List equality checks both the codes and their order: exactly 14, 8, 3, then 21.
            return fired == listOf(14L, 8L, 3L, 21L)
        } finally {
            FmdNative.volFree(h)
        }
    }

    /**
     * Checks the getevent parser, the gravity batch classifier and the
     * early-armed volume path against their Kotlin twins.
     */
    private fun inputSelfTest(): Boolean {
        // Covers a padded timestamp, a compact one, a line without one, REPEAT, a prefixed token
        // and plain text; each parse result must agree.
        val lines = listOf(
            "[   12345.678901] /dev/input/event2: EV_KEY       KEY_VOLUMEDOWN       DOWN",
            "[ 1.000002] /dev/input/event0: EV_KEY KEY_POWER UP",
            "EV_KEY KEY_VOLUMEUP 00000001",
            "[ 1.2] /dev/input/event0: EV_KEY KEY_POWER REPEAT",
            "XEV_KEY KEY_VOLUMEUP DOWN",
            "garbage",
        )
        // line bytes at 0, seconds at 1024, microseconds at 1032
        val buf = ByteBuffer.allocateDirect(1040).order(ByteOrder.nativeOrder())
        val kt = KotlinGetevent()
        for (line in lines) {
            // Each char becomes one byte at its index. Earlier, longer lines leave bytes past the
            // current length, and only the length argument keeps those out of the parse.
            for (i in line.indices) buf.put(i, line[i].code.toByte())
            val r = FmdNative.parseGetevent(buf, line.length)
            if (r != kt.parse(line)) return false
            // Timestamps are compared only when the result is non-negative.
            if (r >= 0 && (buf.getLong(1024) != kt.sec || buf.getLong(1032) != kt.usec)) return false
        }
        // --- gravity classifier twin: floats at 0, codes at 768 ---
        val gbuf = ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder())
        val vals = floatArrayOf(
            0.2f, 0.1f, 9.7f,
            9.6f, 0.3f, 0.4f,
            -0.2f, 9.5f, 1.0f,
            3f, 3f, 3f,
            -9.7f, 0.1f, 0.2f,
        )
        for (i in vals.indices) gbuf.putFloat(i * 4, vals[i])
        // The Kotlin twin gets its own copy because the buffer floats are read back afterwards and
        // compared with kVals, so both sides' rewritten triples are checked.
        val kVals = vals.copyOf(vals.size)
        // n counts triples: 15 floats give 5.
        val n = vals.size / 3
        val codes = IntArray(n)
        val wrote = FmdNative.gravityBatch(gbuf, n, 0f, 0f, 9.8f, true, true)
        // Native returns how many triples it wrote; anything but all 5 fails.
        if (wrote != n) return false
        KotlinMotion.gravityBatch(kVals, codes, n, 0f, 0f, 9.8f, true, true)
        for (i in 0 until n) {
            // Codes start at byte 768, the end of 64 triples of three 4-byte floats, and 64
            // four-byte codes end at byte 1024.
            if (gbuf.getInt(768 + i * 4) != codes[i]) return false
        }
        for (i in vals.indices) {
            // Raw bits are compared, so -0.0 against 0.0 counts as a mismatch and two NaNs with
            // the same bits count as a match, unlike with float equality.
            if (gbuf.getFloat(i * 4).toRawBits() != kVals[i].toRawBits()) return false
        }

        val h = FmdNative.volNew()
        try {
            // The native early state and KotlinArmed get the same three numbers, so both machines
            // start from matching armed state before any key.
            FmdNative.volSetEarly(h, 16L, 0L, 0L, true)
            val snap = KotlinArmed(16L, 0L, 0L)
            val kt = KotlinVolumeMachine()
            kt.setEarly(KotlinVolEarly(snap))
            val vr = LongArray(8); val vk = LongArray(8)
            val timing = longArrayOf(600, 500, 1200, 700)
            // (down, time)
            val rows = arrayOf(
                longArrayOf(1, 1000), longArrayOf(0, 1060),
                longArrayOf(1, 1200), longArrayOf(0, 1260),
            )
            // Keeps the last non-negative out[1]. The rows are two quick presses of key 0, and the
            // final value must be 4.
            var verdict: Long = -1
            for (r in rows) {
                val isDown = r[0] == 1L
                val atMs = r[1]
                FmdNative.volOnKey(h, 0, isDown, 0, atMs, atMs,
                                   timing[0], timing[1], timing[2], timing[3], vr)
                kt.onKey(0, isDown, 0, atMs, atMs, timing, vk)
                if (!vr.contentEquals(vk)) return false
                if (vr[1] >= 0) verdict = vr[1]
            }
            return verdict == 4L
        } finally {
            FmdNative.volFree(h)
        }
    }

    /**
     * Mode 10 always goes to the Kotlin regex helper, whatever the engine, so the native core
     * never receives it; all other modes follow engine.
     */
    fun compareValues(op: Int, left: String, right: String): Int =
        if (op == 10) KotlinProgram.regex(left, right)
        else if (engine == Engine.RUST) FmdNative.compareValues(op, left, right)
        else KotlinProgram.compare(op, left, right)

    /**
     * The result always has one entry per type: a null or mis-sized result from either engine is
     * replaced, so three types give [2, 2, 2].
     */
    fun evalConditions(types: IntArray, required: BooleanArray, fg: IntArray, snapshot: IntArray): IntArray {
        val r = if (engine == Engine.RUST) FmdNative.evalConditions(types, required, fg, snapshot)
                else KotlinConditions.evalAll(types, required, fg, snapshot)
        // unusable result: every condition reports 2
        return if (r == null || r.size != types.size) IntArray(types.size) { 2 } else r
    }

    /**
     * The output always has one entry more than groupLogic; a null or mis-sized result becomes all
     * zeros, so two groups give [0, 0, 0].
     */
    fun evalLogic(results: IntArray, groups: IntArray, groupLogic: IntArray, mode: Int): IntArray {
        val r = if (engine == Engine.RUST) FmdNative.evalLogic(results, groups, groupLogic, mode)
                else KotlinConditions.evalLogic(results, groups, groupLogic, mode)
        return if (r == null || r.size != groupLogic.size + 1) IntArray(groupLogic.size + 1) else r
    }

    /**
     * Passes the three axes unchanged to whichever engine was chosen.
     */
    fun foldFromHinge(x: Float, y: Float, z: Float): Int =
        if (engine == Engine.RUST) FmdNative.foldFromHinge(x, y, z)
        else KotlinConditions.foldFromHinge(x, y, z)

    /**
     * Each call builds a new, independent instance; the native one allocates its state in its
     * constructor.
     */
    fun newInstant(): InstantEngine =
        if (engine == Engine.RUST) RustInstant() else KotlinInstant()

    /**
     * clockMs reaches only the Kotlin detector; the native detector is built without a clock.
     */
    fun newKeyDetector(clockMs: () -> Long): KeyDetector =
        if (engine == Engine.RUST) RustKeyDetector() else KotlinKeyDetector(clockMs)

    fun newVolume(): VolumeEngine =
        if (engine == Engine.RUST) RustVolume() else KotlinVolume()

    /**
     * A plan always has three entries per kind plus two header entries. For two kinds, an unusable
     * plan becomes [8, 0, -1, -1, -1, -1, -1, -1].
     */
    fun planProgram(kinds: IntArray): IntArray {
        val r = if (engine == Engine.RUST) FmdNative.planProgram(kinds) else KotlinProgram.plan(kinds)
        if (r == null || r.size != kinds.size * 3 + 2) {
            // unusable plan: all slots -1 with header (8, 0)
            val empty = IntArray(kinds.size * 3 + 2) { -1 }
            empty[0] = 8
            empty[1] = 0
            return empty
        }
        return r
    }

    fun posture(ax: Float, ay: Float, az: Float, present: Boolean, atMs: Long, nowMs: Long): Int =
        if (engine == Engine.RUST) FmdNative.posture(ax, ay, az, present, atMs, nowMs)
        else KotlinConditions.posture(ax, ay, az, present, atMs, nowMs)

    /**
     * On the native engine it holds one direct buffer laid out like the self-test's: 1024 line
     * bytes, then seconds at byte 1024 and microseconds at byte 1032. That buffer and the sec/usec
     * fields are reused across calls, so calls on one instance must not overlap.
     */
    class GeteventParser {
        private val buf: ByteBuffer? = if (engine == Engine.RUST)
            ByteBuffer.allocateDirect(1040).order(ByteOrder.nativeOrder()) else null
        private val kt = KotlinGetevent()

        // Hold the timestamp from the latest parse and stay -1 until a parse sets them.
        var sec: Long = -1L; private set
        var usec: Long = -1L; private set

        fun parse(line: String): Long {
            val buf = buf
            // Lines over 1024 chars, which would reach the timestamp slots, and every call on the
            // Kotlin engine go to the Kotlin parser.
            if (buf != null && line.length <= 1024) {
                for (i in line.indices) {
                    val c = line[i]
                    // the native parser takes ASCII only
                    if (c > '\u007f') {
                        // A non-ASCII line returns -2 with both timestamps set to -1, and neither
                        // parser is called.
                        sec = -1L
                        usec = -1L
                        return -2L
                    }
                    buf.put(i, c.code.toByte())
                }
                val r = FmdNative.parseGetevent(buf, line.length)
                // Both timestamps are read back on every native call, whatever value r has.
                sec = buf.getLong(1024)
                usec = buf.getLong(1032)
                return r
            }
            val r = kt.parse(line)
            sec = kt.sec
            usec = kt.usec
            return r
        }
    }

    /**
     * Callers fill xyz with n triples, call run, then read the rewritten xyz and the per-triple
     * codes. Both arrays are reused between runs.
     */
    class GravityBatcher(val capacity: Int = 64) {
        private val direct: ByteBuffer? = if (engine == Engine.RUST)
            ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder()) else null
        val xyz = FloatArray(capacity * 3)
        val codes = IntArray(capacity)

        fun run(n: Int, gx: Float, gy: Float, gz: Float, reset: Boolean, classify: Boolean): Int {
            // On the Kotlin engine the arrays are processed in place, with no copying.
            val direct = direct ?: return KotlinMotion.gravityBatch(xyz, codes, n, gx, gy, gz, reset, classify)
            // Only n triples are copied in. Native reports how many it wrote, and only that many
            // triples and codes are copied back, so entries past that count keep earlier values.
            for (i in 0 until n * 3) direct.putFloat(i * 4, xyz[i])
            val written = FmdNative.gravityBatch(direct, n, gx, gy, gz, reset, classify)
            for (i in 0 until written * 3) xyz[i] = direct.getFloat(i * 4)
            for (i in 0 until written) codes[i] = direct.getInt(768 + i * 4)
            return written
        }
    }

    /**
     * Implementations write into the caller's out array instead of returning a value; the
     * self-test passes three-entry arrays and treats a non-negative out[0] as a firing.
     */
    interface InstantEngine {
        fun observe(slot: Int, nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray)
        fun reset()
        fun tick(nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray)
    }

    /**
     * Forwards each call unchanged to one KotlinInstantTrigger owned by this instance.
     */
    class KotlinInstant : InstantEngine {
        private val m = KotlinInstantTrigger()

        override fun observe(slot: Int, nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray) {
            m.observe(slot, nowMs, minMs, maxMs, mask, out)
        }

        override fun reset() {
            m.reset()
        }

        override fun tick(nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray) {
            m.tick(nowMs, minMs, maxMs, mask, out)
        }
    }

    /**
     * Forwards each call unchanged to one KotlinVolumeMachine owned by this instance.
     */
    class KotlinVolume : VolumeEngine {
        private val m = KotlinVolumeMachine()

        override fun onKey(key: Int, down: Boolean, source: Int, eventMs: Long, nowMs: Long, tm: LongArray, out: LongArray) {
            m.onKey(key, down, source, eventMs, nowMs, tm, out)
        }

        override fun onTick(nowMs: Long, tm: LongArray, out: LongArray) {
            m.onTick(nowMs, tm, out)
        }

        override fun reset() {
            m.reset()
        }
    }

    /**
     * Every call passes the value returned by instNew, obtained once per instance, so the trigger
     * state lives on the native side.
     */
    class RustInstant : InstantEngine {
        private val h = FmdNative.instNew()

        override fun observe(slot: Int, nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray) {
            FmdNative.instObserve(h, slot, nowMs, minMs, maxMs, mask, out)
        }

        override fun reset() {
            FmdNative.instReset(h)
        }

        override fun tick(nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray) {
            FmdNative.instTick(h, nowMs, minMs, maxMs, mask, out)
        }
    }

    class RustKeyDetector : KeyDetector {
        /**
         * Volatile, so the sink stored in run is visible to whichever thread invokes onRecord.
         */
        @Volatile private var sink: KeySink? = null
        private val h = FmdNative.detNew()
        /**
         * 104 bytes hold exactly 13 eight-byte longs, read through the native-order long view
         * below.
         */
        private val buf = ByteBuffer.allocateDirect(104).order(ByteOrder.nativeOrder())
        private val longs: LongBuffer = buf.asLongBuffer()
        /**
         * One array is reused for every record, so a sink that keeps a record must copy it before
         * returning, since the next record overwrites it.
         */
        private val rec = LongArray(13)

        override fun arm(timeMs: Long, untilMs: Long, primary: Long, enabled: Boolean) {
            FmdNative.detArm(h, timeMs, untilMs, primary, enabled)
        }

        /** Called from native code once a 13-word record sits in [buf]. */
        fun onRecord() {
            for (i in 0 until 13) rec[i] = longs.get(i)
            sink?.onRecord(rec)
        }

        override fun push(device: Int, code: Int, down: Boolean, flags: Int, atMs: Long): Int =
            FmdNative.detPush(h, device, code, down, flags, atMs)

        override fun reset() {
            FmdNative.detReset(h)
        }

        override fun run(sink: KeySink) {
            // The sink is stored before detRun, so records arriving during the run reach it;
            // detRun receives this object and buf.
            this.sink = sink
            val rc = FmdNative.detRun(h, this, buf)
            // A non-zero return code is only logged: run neither throws nor reports it to the
            // caller.
            if (rc != 0) {
                Log.e(TAG, "detRun returned $rc")
            }
        }

        override fun stats(out: LongArray) {
            FmdNative.detStats(h, out)
        }

        override fun stop() {
            FmdNative.detStop(h)
        }

        /**
         * Only the first four entries of vol are read.
         */
        override fun timing(vol: LongArray) {
            FmdNative.detTiming(h, vol[0], vol[1], vol[2], vol[3])
        }
    }

    /**
     * Both calls unpack the first four entries of tm, in order, on every call.
     */
    class RustVolume : VolumeEngine {
        private val h = FmdNative.volNew()

        override fun onKey(key: Int, down: Boolean, source: Int, eventMs: Long, nowMs: Long, tm: LongArray, out: LongArray) {
            FmdNative.volOnKey(h, key, down, source, eventMs, nowMs, tm[0], tm[1], tm[2], tm[3], out)
        }

        override fun onTick(nowMs: Long, tm: LongArray, out: LongArray) {
            FmdNative.volTick(h, nowMs, tm[0], tm[1], tm[2], tm[3], out)
        }

        override fun reset() {
            FmdNative.volReset(h)
        }
    }

    /**
     * Implementations write into out; the self-tests use eight entries and treat a non-negative
     * out[1] as an emitted code.
     */
    interface VolumeEngine {
        fun onKey(key: Int, down: Boolean, source: Int, eventMs: Long, nowMs: Long, tm: LongArray, out: LongArray)
        fun onTick(nowMs: Long, tm: LongArray, out: LongArray)
        fun reset()
    }
}
