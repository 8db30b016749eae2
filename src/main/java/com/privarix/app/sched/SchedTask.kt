package com.privarix.app.sched

/**
 * One scheduled task: what to do ([act] on [target]) and when. A relative task (a timer) has
 * [delayMs] > 0; a clock task has [hour]/[minute], and a daily one comes back every day.
 * [atMillis] is the next firing instant.
 */
data class SchedTask(
    val id: Int,
    val act: SchedParse.Act,
    val target: String,
    val atMillis: Long,
    val daily: Boolean,
    val delayMs: Long = 0L,
    val hour: Int = -1,
    val minute: Int = -1,
    val label: String = "",
) {
    /** A timer ("after 5 minutes") rather than a clock time. */
    val relative: Boolean get() = delayMs > 0L
}
