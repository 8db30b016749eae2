/*
 * Counters are lock-free atomics that can be bumped from any thread; latencies is the only list,
 * and it is guarded by its own monitor. init must run first: until it sets file and app, saveNow
 * and shutdown do nothing, and summary measures uptime from zero. Gestures and speech are paired
 * through gestureAt: gesture sets it, and the first audible afterwards records the gap and clears
 * it. Lost speech is found through sequence numbers: each speakAsked takes a number, audible
 * records the latest one, and checkTtsAudible compares the two later.
 */
package com.bralavan.screenreader.service

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Timing telemetry of the reader: counts events, decisions and gestures and measures the time
 * from a gesture to audible speech. [saveNow] appends a summary to perf.log; [sendNow] posts the
 * log to the address in the perf_url setting (nothing is sent while it is empty), and with
 * perf_auto_send on, [shutdown] sends it too.
 */
object PerfLog {
    /** Setting holding the address the log is posted to. */
    const val URL_KEY = "perf_url"
    /** A speak that is not audible after this long counts as lost. */
    private const val AUDIBLE_MS = 2_000L

    @Volatile private var file: File? = null
    @Volatile private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())

    /** elapsedRealtime of the last gesture; Speech lets repeats through after a new gesture. */
    @Volatile @JvmField var lastGestureMs = 0L

    private val events = AtomicInteger()
    private val decides = AtomicInteger()
    private val gestures = AtomicInteger()
    private val recognized = AtomicInteger()
    private val actions = AtomicInteger()
    private val walksCapped = AtomicInteger()
    private val speaksAsked = AtomicInteger()
    private val speaksCalled = AtomicInteger()
    private val flushes = AtomicInteger()
    private val audibles = AtomicInteger()
    private val utterances = AtomicInteger()
    private val drops = AtomicInteger()
    private val stopRaces = AtomicInteger()
    private val stopsLate = AtomicInteger()
    private val langSwitches = AtomicInteger()
    private val ocrSkips = AtomicInteger()
    private val ocrCloses = AtomicInteger()
    private val lost = AtomicInteger()
    private val binderMaxUs = AtomicLong()
    private val langMaxNs = AtomicLong()
    // Gesture-to-audible latencies of this session, in ms.
    private val latencies = ArrayList<Long>()
    private val askSeq = AtomicInteger()
    @Volatile private var audibleSeq = 0
    @Volatile private var gestureAt = 0L
    @Volatile private var startedAt = 0L
    @Volatile private var lastAction = ""
    @Volatile private var lastDrop = ""

    fun init(ctx: Context) {
        // Only the application context is kept, falling back to ctx when that is null. perf.log
        // lives in the app's private files directory.
        app = ctx.applicationContext ?: ctx
        file = File(ctx.filesDir, "perf.log")
        startedAt = SystemClock.elapsedRealtime()
    }

    fun eventRecv(type: Int) { events.incrementAndGet() }

    fun decide() { decides.incrementAndGet() }

    fun gesture(id: Int) {
        gestures.incrementAndGet()
        lastGestureMs = SystemClock.elapsedRealtime()
        // gestureAt is the private copy that audible consumes and clears, so later speech for the
        // same gesture adds no latency sample.
        gestureAt = lastGestureMs
    }

    fun gestureRecognized() { recognized.incrementAndGet() }

    fun action(type: String) { actions.incrementAndGet(); lastAction = type }

    fun walkCapped() { walksCapped.incrementAndGet() }

    fun ocrNavSkip() { ocrSkips.incrementAndGet() }

    fun ocrClosed() { ocrCloses.incrementAndGet() }

    fun speakAsked() {
        speaksAsked.incrementAndGet()
        // Checked later on the main thread: the speak should have become audible by then.
        val seq = askSeq.incrementAndGet()
        main.postDelayed(IntArgRunnable(seq, 4), AUDIBLE_MS)
    }

    fun speakCalled(flush: Boolean) {
        speaksCalled.incrementAndGet()
        if (flush) flushes.incrementAndGet()
    }

    /**
     * Keeps the largest value seen; accumulateAndGet retries under contention, so concurrent
     * reports never lose a larger value.
     */
    fun binderUs(us: Long) { binderMaxUs.accumulateAndGet(us) { a, b -> maxOf(a, b) } }

    fun langSwitch(ns: Long, real: Boolean) {
        if (real) langSwitches.incrementAndGet()
        langMaxNs.accumulateAndGet(ns) { a, b -> maxOf(a, b) }
    }

    fun audible(via: String) {
        audibles.incrementAndGet()
        // Marks every ask up to now as audible, not just the one that produced this sound.
        audibleSeq = askSeq.get()
        val at = gestureAt
        if (at != 0L) {
            // gestureAt is cleared before the sample is added, so only the first audible after a
            // gesture is measured. A second gesture before any audible overwrites gestureAt, and
            // the earlier gesture gets no sample.
            gestureAt = 0L
            synchronized(latencies) { latencies.add(SystemClock.elapsedRealtime() - at) }
        }
    }

    fun utteranceEnded() { utterances.incrementAndGet() }

    fun dropped(why: String) { drops.incrementAndGet(); lastDrop = why }

    fun stopRaced() { stopRaces.incrementAndGet() }

    fun stopLate() { stopsLate.incrementAndGet() }

    /** Speak number [seq] was asked [AUDIBLE_MS] ago; nothing audible since then means it was lost. */
    @JvmStatic
    fun checkTtsAudible(seq: Int) {
        // A loss is counted only when nothing became audible since ask seq and no newer ask came.
        // After asks 1 and 2, the check for 1 never counts, and the check for 2 counts unless an
        // audible followed ask 2.
        if (audibleSeq < seq && askSeq.get() == seq) {
            lost.incrementAndGet()
            StallLog.note("perf: speech asked $AUDIBLE_MS ms ago is still not audible")
        }
    }

    fun killed() { StallLog.note("perf: service stopped") }

    fun summary(): String {
        val lat = synchronized(latencies) { latencies.sorted() }
        // This is the upper median: for the sorted samples 80, 90, 120, 300 it takes index 2,
        // which is 120. A median or worst of -1 means there is no sample.
        val median = if (lat.isEmpty()) -1 else lat[lat.size / 2]
        val worst = lat.lastOrNull() ?: -1
        // Session uptime in whole seconds since init.
        val up = (SystemClock.elapsedRealtime() - startedAt) / 1000
        return "session ${up}s, ${Build.MODEL} API ${Build.VERSION.SDK_INT}\n" +
            "events ${events.get()}, decided ${decides.get()}, gestures ${gestures.get()} " +
            "(recognized ${recognized.get()}), actions ${actions.get()} (last $lastAction)\n" +
            "gesture to audible: median $median ms, worst $worst ms over ${lat.size}\n" +
            "speak asked ${speaksAsked.get()}, called ${speaksCalled.get()} (flush ${flushes.get()}), " +
            "audible ${audibles.get()}, ended ${utterances.get()}, lost ${lost.get()}, " +
            "dropped ${drops.get()} (last $lastDrop)\n" +
            "binder max ${binderMaxUs.get()} us, language switches ${langSwitches.get()} " +
            "(max ${langMaxNs.get() / 1000} us), stop raced ${stopRaces.get()}, stop late ${stopsLate.get()}\n" +
            "walks capped ${walksCapped.get()}, ocr skipped ${ocrSkips.get()}, ocr closed ${ocrCloses.get()}\n"
    }

    /** Appends this session's summary to perf.log. */
    @JvmStatic
    fun saveNow() {
        val f = file ?: return
        // Each save appends a block that starts with '---', so perf.log grows by one summary per
        // call until markAck deletes it. Write errors are ignored.
        runCatching { f.appendText("---\n" + summary()) }
    }

    /** The saved log was delivered: it is started anew. */
    @JvmStatic
    fun markAck() {
        runCatching { file?.delete() }
    }

    fun shutdown() {
        saveNow()
        val c = app ?: return
        if (Core.flag("perf_auto_send")) sendNow(c) {}
    }

    /** Sends the saved log plus this session's summary; [done] gets the text to announce. */
    fun sendNow(ctx: Context, done: (String) -> Unit) {
        // A missing or unreadable file counts as empty text. The network work runs on a new thread
        // because sendRemote blocks for up to the connect and read timeouts.
        val saved = runCatching { file?.takeIf { it.isFile }?.readText() }.getOrNull().orEmpty()
        val text = saved + "---\n" + summary()
        Thread({ sendRemote(ctx, done, text) }, "fsr-perf-send").start()
    }

    /** Posts [text] to the perf_url address; runs on a background thread. */
    @JvmStatic
    fun sendRemote(ctx: Context, done: (String) -> Unit, text: String) {
        val address = Core.get(URL_KEY)
        // An empty perf_url fails without opening any connection. Otherwise success needs a 2xx
        // response, and any exception, including a malformed address, counts as failure.
        val ok = address.isNotEmpty() && runCatching {
            val con = URL(address).openConnection() as HttpURLConnection
            try {
                con.requestMethod = "POST"
                con.doOutput = true
                con.connectTimeout = 10_000
                con.readTimeout = 10_000
                con.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                // toByteArray encodes the text as UTF-8, matching the declared charset.
                con.outputStream.use { it.write(text.toByteArray()) }
                con.responseCode in 200..299
            } finally {
                con.disconnect()
            }
        }.getOrDefault(false)
        // The file is deleted only after a successful post, so a failed send keeps it for the next
        // try.
        if (ok) markAck()
        val msg = ctx.getString(if (ok) R.string.perf_sent else R.string.perf_send_fail)
        // done always runs on the main thread, receiving either the success string or the failure
        // string.
        main.post { done(msg) }
    }
}
