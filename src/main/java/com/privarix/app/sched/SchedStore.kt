/*
 * Persists SchedTask values as one Gson-encoded list under a single preferences key, and hands out
 * task ids. Every read and every read-modify-write runs under lock, so put and remove see and
 * replace the whole list without another writer slipping in between. get goes through all and
 * inherits its filtering and ordering. matchCancel works only on the list it is given, turning
 * parsed cancel fields into the tasks to cancel.
 */
package com.privarix.app.sched

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The scheduled tasks, kept as one JSON list in private prefs, and the id counter. */
object SchedStore {
    private const val PREFS = "fmd_sched"
    private const val KEY = "tasks"
    private const val NEXT = "next_id"
    private val gson = Gson()
    /**
     * Guards the stored list and the id counter; synchronized is reentrant, so put and remove can
     * call all while holding it.
     */
    private val lock = Any()

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ids start at 1: 0 means "no id" to the fire receiver and the service. */
    fun nextId(c: Context): Int = synchronized(lock) {
        val p = prefs(c)
        // A stored value below 1 is lifted to 1.
        val id = p.getInt(NEXT, 1).coerceAtLeast(1)
        // commit writes synchronously, so the id is used up before it is returned; at
        // Int.MAX_VALUE the counter wraps to 1, never to 0.
        p.edit().putInt(NEXT, if (id == Int.MAX_VALUE) 1 else id + 1).commit()
        id
    }

    /** All tasks, soonest first; a damaged list reads as empty. */
    fun all(c: Context): List<SchedTask> = synchronized(lock) {
        val json = prefs(c).getString(KEY, null) ?: return emptyList()
        try {
            // Gson can leave Kotlin non-null fields null, so entries without an id, act or target
            // are dropped.
            gson.fromJson<List<SchedTask>>(json, object : TypeToken<List<SchedTask>>() {}.type)
                .orEmpty().filter { it.id != 0 && it.act != null && it.target != null }
                .sortedBy { it.atMillis }
        } catch (e: Exception) { emptyList() }
    }

    fun get(c: Context, id: Int): SchedTask? = all(c).firstOrNull { it.id == id }

    /** Adds or replaces the task with the same id. */
    fun put(c: Context, t: SchedTask) = synchronized(lock) { write(c, all(c).filter { it.id != t.id } + t) }

    fun remove(c: Context, id: Int) = synchronized(lock) { write(c, all(c).filter { it.id != id }) }

    private fun write(c: Context, list: List<SchedTask>) {
        prefs(c).edit().putString(KEY, gson.toJson(list)).commit()
    }

    /**
     * The tasks a cancel request names: every task, the latest timer still pending, or the clock
     * tasks at [hour] (either half of the day, as hours are spoken on a 12-hour clock).
     */
    fun matchCancel(all: List<SchedTask>, hour: Int, timer: Boolean, every: Boolean, now: Long): List<SchedTask> = when {
        every -> all
        // Example: with timers 4 (past) and 7 (pending), 7 is chosen; if none is pending, the
        // timer with the highest id is.
        timer -> listOfNotNull(all.filter { it.relative && it.atMillis >= now }.maxByOrNull { it.id }
            ?: all.filter { it.relative }.maxByOrNull { it.id })
        // Example: hour 5 matches tasks at 5 and 17, while hour 17 matches only 17.
        hour in 0..23 -> all.filter { !it.relative && (it.hour == hour || (hour < 12 && it.hour == hour + 12)) }
        else -> emptyList()
    }
}
