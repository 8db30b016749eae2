package com.bralavan.screenreader.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Diagnostic log of what the reader did and how long it took: notes, gestures, walks, speech and
 * earcon timings. Lines are kept in memory (the last [MAX_LINES]) and appended to stall.log on a
 * background thread once [init] has named the file; [share] sends them as text.
 */
object StallLog {
    private const val MAX_LINES = 2000
    /** Walks, focus calls and speech hops slower than this are worth a line of their own. */
    private const val SLOW_MS = 300L
    /** Log file is started anew once it grows past this size. */
    private const val MAX_FILE = 512 * 1024L

    val th: HandlerThread by lazy(StallLogThreadProvider)
    private val h: Handler by lazy(StallLogHandlerProvider)
    private val lines = ArrayDeque<String>()
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    @Volatile private var file: File? = null

    /** Gesture id being handled, written on the lines that follow it. */
    @Volatile var gid = 0
    /** Scroll actions sent and not answered yet. */
    @Volatile var scrollsOut = 0
    @Volatile private var pkg: String = ""
    @Volatile private var gestureAt = 0L
    @Volatile private var walkAt = 0L
    @Volatile private var tickAt = 0L

    fun init(ctx: Context) {
        val f = File(ctx.filesDir, "stall.log")
        file = f
        h.post {
            // A large file from earlier runs is started anew.
            if (f.length() > MAX_FILE) f.delete()
        }
        note("log start: ${Build.MANUFACTURER} ${Build.MODEL} API ${Build.VERSION.SDK_INT}")
    }

    fun note(s: String) {
        val line = stamp.format(Date()) + " " + s
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
        val f = file ?: return
        h.post { runCatching { f.appendText(line + "\n") } }
    }

    fun setPkg(p: CharSequence) {
        if (p.toString() == pkg) return
        pkg = p.toString()
        note("app $p")
    }

    fun gesture(id: Long) {
        gestureAt = SystemClock.uptimeMillis()
        note("nav gesture $id")
    }

    /** The early (predicted) speech for the current gesture started at [t] (nanoTime). */
    fun spokeEarly(t: Long) = note("gesture $gid: early speech ${sinceNs(t)} ms ago")

    /** The early earcon for the current gesture started at [t] (nanoTime). */
    fun earcon(t: Long) = note("gesture $gid: early earcon ${sinceNs(t)} ms ago")

    /** The core asked for flushing speech. */
    fun spoke() {
        val at = gestureAt
        if (at != 0L) note("gesture $gid: speak asked ${SystemClock.uptimeMillis() - at} ms after the gesture")
    }

    /** The engine reported audible speech. */
    fun started() {
        val at = gestureAt
        if (at == 0L) return
        gestureAt = 0L
        note("gesture $gid: speech audible ${SystemClock.uptimeMillis() - at} ms after the gesture")
    }

    /** A flushing speak reached the engine after [binderUs] in the binder call and [waitUs] queued. */
    fun called(binderUs: Long, waitUs: Long, why: String?) {
        if (binderUs / 1000 < SLOW_MS && waitUs / 1000 < SLOW_MS && why == null) return
        note("speak call: binder ${binderUs / 1000} ms, queued ${waitUs / 1000} ms" + (if (why != null) " ($why)" else ""))
    }

    fun focus(ms: Long) {
        if (ms >= SLOW_MS) note("focus call took $ms ms")
    }

    fun walkStart() { walkAt = SystemClock.uptimeMillis() }

    fun walkEnd() {
        val at = walkAt
        walkAt = 0L
        val ms = SystemClock.uptimeMillis() - at
        if (at != 0L && ms >= SLOW_MS) note("refresh took $ms ms")
    }

    fun walk(count: Int, ms: Long, full: Boolean) {
        if (ms >= SLOW_MS) note((if (full) "full walk" else "walk") + ": $count nodes in $ms ms ($pkg)")
    }

    /** Heartbeat; a late tick means the posting thread was stalled. */
    fun tick() {
        val now = SystemClock.uptimeMillis()
        val last = tickAt
        tickAt = now
        if (last != 0L && now - last > 2 * SLOW_MS + 1000L) note("stall: ${now - last} ms between ticks")
    }

    fun header(ctx: Context): String {
        val version = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
        return "${ctx.packageName} $version, ${Build.MANUFACTURER} ${Build.MODEL}, " +
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n"
    }

    /** Shares the log as plain text; false when there is nothing logged yet. */
    fun share(ctx: Context, header: String): Boolean {
        val body = synchronized(lines) { lines.joinToString("\n") }
        if (body.isEmpty()) return false
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "stall log")
            .putExtra(Intent.EXTRA_TEXT, header + body)
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    private fun sinceNs(t: Long): Long = (System.nanoTime() - t) / 1_000_000L
}
