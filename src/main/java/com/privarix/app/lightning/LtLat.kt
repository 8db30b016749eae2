package com.privarix.app.lightning

import android.util.Log

// ═════════════════════════════════════════════════════════════════════════════
// LATENCY RULER — one shared timeline of named stage stamps
// ═════════════════════════════════════════════════════════════════════════════
object LtLat {
    @Volatile private var startMillis = 0L
    private val marks = arrayListOf<Pair<String, Long>>()

    private fun log(s: String) {
        // Logging failures are swallowed so a mark never throws, while the usage record is still
        // written.
        runCatching { Log.i("LtLat", s) }
        LtUsage.add("lat", s)
    }

    /** The stage the timeline starts from (first mark, else "start"). */
    @Synchronized
    fun base(): String = marks.firstOrNull()?.first ?: "start"

    /** Mark a stage now; returns millis since timeline start. A stage already marked keeps its first stamp. */
    @Synchronized
    fun mark(stage: String): Long {
        // A mark before any start() opens a fresh timeline, so that stage follows "start" at
        // offset zero.
        if (startMillis == 0L) start() // first mark self-starts the timeline
        val t = System.currentTimeMillis() - startMillis
        // Repeated marks of one stage return the current offset but never move or duplicate its
        // first stamp.
        if (marks.any { it.first == stage }) return t // keep first stamp
        marks.add(Pair(stage, t))
        log("$stage +${t}ms")
        return t
    }

    /** Append a stage at an exact millis offset; a stage already marked keeps its first stamp. */
    @Synchronized
    fun markAt(stage: String, millis: Long) {
        // Unlike mark, this never self-starts the timeline; the offset is stored as given, even
        // before start().
        if (marks.any { it.first == stage }) return
        marks.add(Pair(stage, millis))
        log("$stage +${millis}ms")
    }

    /** Millis of a stage since timeline start, or null if never marked. */
    @Synchronized fun of(stage: String): Long? = marks.firstOrNull { it.first == stage }?.second

    /** Start a fresh timeline. Clears previous marks. */
    @Synchronized
    fun start(stage: String = "start") {
        // Resetting startMillis and clearing marks together keeps every later offset relative to
        // this call.
        startMillis = System.currentTimeMillis()
        marks.clear()
        marks.add(Pair(stage, 0L))
        log(stage)
    }

    /** Ordered "stage=millisms" summary on a single line. */
    @Synchronized fun summary(): String = marks.joinToString(" | ") { "${it.first}=${it.second}ms" }
}
