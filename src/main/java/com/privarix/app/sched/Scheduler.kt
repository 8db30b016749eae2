/*
 * Keeps scheduled tasks firing. Each task is saved in SchedStore and armed as an AlarmManager
 * broadcast whose PendingIntent is keyed by the task id. Short relative tasks also get a
 * SchedService timer. Cancelling removes the stored task before disarming, so an alarm or timer
 * already under way finds nothing to run. After boot or a clock change, rearmAll walks the store
 * and moves or drops tasks before arming them again.
 */
package com.privarix.app.sched

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Arms scheduled tasks with AlarmManager (a broadcast to [SchedFireReceiver]). Short timers also
 * run on a [SchedService] timer, which keeps to the second where exact alarms are not allowed;
 * whichever comes first runs the task, the other finds it gone.
 */
object Scheduler {
    const val ACTION_FIRE = "com.privarix.app.SCHED_FIRE"
    /** Timers up to this long also run on the service's own timer. */
    const val SHORT_MS = 15 * 60_000L
    /** One-time tasks missed while the phone was off still run after boot if this recent. */
    const val LATE_MS = 60 * 60_000L

    /**
     * Below API 31 exact alarms need no permission, so the answer is always true there. A missing
     * AlarmManager or a check that throws counts as not allowed.
     */
    fun canExact(c: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return true
        val am = c.getSystemService(AlarmManager::class.java) ?: return false
        return try { am.canScheduleExactAlarms() } catch (e: Exception) { false }
    }

    /** Stores [t] and arms it. */
    fun add(c: Context, t: SchedTask) {
        SchedStore.put(c, t)
        arm(c, t)
        if (t.relative && t.delayMs <= SHORT_MS) fireShortTimer(c, t)
    }

    /** Removes [t] and disarms its alarm and timer. */
    fun cancel(c: Context, t: SchedTask) {
        SchedStore.remove(c, t.id)
        val am = c.getSystemService(AlarmManager::class.java)
        // FLAG_NO_CREATE returns only an existing PendingIntent. Extras are not part of the match,
        // so the one armed for this id is found whatever its time. Null means nothing was armed.
        val pi = pending(c, t, PendingIntent.FLAG_NO_CREATE)
        if (pi != null) {
            try { am?.cancel(pi) } catch (e: Exception) {}
            pi.cancel()
        }
        if (t.relative) SchedService.cancelTimer(t.id)
    }

    /** Sets the alarm for [t] at [SchedTask.atMillis]: exact where allowed, else inexact. */
    fun arm(c: Context, t: SchedTask) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_UPDATE_CURRENT replaces the extras of the PendingIntent already held for this id,
        // so arming again moves the one alarm instead of adding a second.
        val pi = pending(c, t, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        try {
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.atMillis, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.atMillis, pi)
        } catch (e: SecurityException) {
            // The exact-alarm permission can be withdrawn between the check and the call. The
            // inexact alarm still fires, only possibly later.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.atMillis, pi)
        }
    }

    /**
     * Arms every stored task again (after boot, an update, a clock or time-zone change). Daily
     * tasks move to their next time; a one-time task missed by up to [LATE_MS] fires in a few
     * seconds, an older one is dropped.
     */
    fun rearmAll(c: Context) {
        val now = System.currentTimeMillis()
        for (t in SchedStore.all(c)) {
            val next = when {
                t.daily -> nextDaily(t, now)
                t.atMillis > now -> t
                // Example: a task due 10:00, checked at 10:40, is 40 minutes late and within the
                // hour, so it runs at 10:40:05. Checked at 11:30 it is 90 minutes late and is
                // cancelled.
                now - t.atMillis <= LATE_MS -> t.copy(atMillis = now + 5_000L)
                else -> { cancel(c, t); null }
            } ?: continue
            if (next != t) SchedStore.put(c, next)
            arm(c, next)
            // Here the test is the time left, not the requested delay. A relative task due in ten
            // minutes gets its service timer back; one due in an hour waits for the alarm alone.
            if (next.relative && next.atMillis - now <= SHORT_MS) fireShortTimer(c, next)
        }
    }

    /** [t] moved to its first daily time after [now] (local time zone). */
    fun nextDaily(t: SchedTask, now: Long): SchedTask {
        val zone = ZoneId.systemDefault()
        val base = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
        val h = if (t.hour in 0..23) t.hour else ZonedDateTime.ofInstant(Instant.ofEpochMilli(t.atMillis), zone).hour
        val m = if (t.minute in 0..59) t.minute else ZonedDateTime.ofInstant(Instant.ofEpochMilli(t.atMillis), zone).minute
        var at = base.withHour(h).withMinute(m).withSecond(0).withNano(0)
        // A time equal to now also moves on. With a 07:30 time and now 08:00, today's 07:30 is
        // past, so the result is tomorrow at 07:30.
        if (!at.isAfter(base)) at = at.plusDays(1)
        return t.copy(atMillis = at.toInstant().toEpochMilli())
    }

    /** Hands a short timer to [SchedService]; where the service can't start, the alarm alone serves. */
    fun fireShortTimer(c: Context, t: SchedTask) {
        try {
            ContextCompat.startForegroundService(c, Intent(c, SchedService::class.java)
                .setAction(SchedService.ACTION_TIMER)
                .putExtra("sched_id", t.id).putExtra("sched_at", t.atMillis))
        } catch (e: Exception) {
            fireShortTimerFallback(c, t)
        }
    }

    /** The alarm for [t] again, inexact if need be, so the timer still fires. */
    fun fireShortTimerFallback(c: Context, t: SchedTask) {
        try { arm(c, t) } catch (e: Exception) {}
    }

    private fun pending(c: Context, t: SchedTask, flag: Int): PendingIntent? {
        val i = Intent(c, SchedFireReceiver::class.java).setAction(ACTION_FIRE)
            .putExtra("sched_id", t.id).putExtra("sched_at", t.atMillis)
        return PendingIntent.getBroadcast(c, t.id, i, flag or PendingIntent.FLAG_IMMUTABLE)
    }
}
