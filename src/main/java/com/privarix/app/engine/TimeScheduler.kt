/*
 * Keeps one AlarmManager alarm per enabled time rule and runs the rule when it fires.
 * rescheduleAll cancels the alarms recorded on the last pass, works out each rule's next due
 * moment with nextAt, arms it through schedule, and stores the ids it armed in shared preferences
 * for the next pass. Each alarm is a broadcast PendingIntent keyed by the rule id. Receiver reads
 * the rule again, runs it and arms its next occurrence, so repeating triggers chain one alarm at a
 * time. All work runs on a shared IO coroutine scope, and failures are logged rather than thrown.
 */
package com.privarix.app.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.util.Log
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.edition.Edition
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Arms the time triggers (TIME_DAILY, TIME_INTERVAL, TIME_DATE, TIME_SUN) with AlarmManager, one
 * alarm per rule; [Receiver] runs the rule when its alarm is due and arms the next one.
 */
object TimeScheduler {
    private const val TAG = "TimeScheduler"
    const val ACTION = "com.privarix.app.TIME_RULE"
    const val EXTRA_RULE_ID = "ruleId"
    private const val PREFS = "time_scheduler"
    private const val KEY_ARMED = "armed"

    private val TYPES = listOf(GestureType.TIME_DAILY, GestureType.TIME_INTERVAL, GestureType.TIME_DATE, GestureType.TIME_SUN)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later reschedules and
     * alarms still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Cancels every armed time alarm and arms one for each enabled time rule; the geofence rules'
     * proximity alerts are set again alongside.
     */
    fun rescheduleAll(context: Context) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        scope.launch {
            try {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Cancelling from the stored ids comes first because a rule deleted or disabled
                // since the last pass is no longer returned by the repository, and this set is the
                // only record of its alarm.
                prefs.getStringSet(KEY_ARMED, emptySet())?.forEach { it.toLongOrNull()?.let { id -> cancel(app, id) } }
                val armed = HashSet<String>()
                for (type in TYPES) {
                    for (rule in app.ruleRepository.getEnabledByGesture(type.name)) {
                        if (schedule(app, rule, type, app.ruleRepository.parseTrigger(rule))) armed.add(rule.id.toString())
                    }
                }
                prefs.edit().putStringSet(KEY_ARMED, armed).apply()
                // Geofence rules get their proximity alerts in the same pass (saves, toggles, boot).
                Edition.scheduleGeofences(app, listOf(GestureType.GEOFENCE_ENTER, GestureType.GEOFENCE_EXIT).flatMap { t ->
                    app.ruleRepository.getEnabledByGesture(t.name).map { it.id to app.ruleRepository.parseTrigger(it) }
                })
            } catch (e: Exception) {
                Log.e(TAG, "rescheduleAll failed", e)
            }
        }
    }

    /**
     * The rule id, as an Int, is the request code, so each rule has one PendingIntent;
     * FLAG_UPDATE_CURRENT refreshes its extras, and cancel builds the same intent to match the
     * alarm already armed.
     */
    private fun pending(context: Context, ruleId: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context, ruleId.toInt(),
            Intent(context, Receiver::class.java).setAction(ACTION).putExtra(EXTRA_RULE_ID, ruleId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun cancel(context: Context, ruleId: Long) {
        context.getSystemService(AlarmManager::class.java)?.cancel(pending(context, ruleId))
    }

    /** Arms [rule]'s next occurrence; false when it has none (a past date, a bad time). */
    private fun schedule(context: Context, rule: Rule, type: GestureType, c: TriggerConfig, now: Long = System.currentTimeMillis()): Boolean {
        val at = nextAt(context, type, c, now) ?: return false
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        val pi = pending(context, rule.id)
        // From API 31 an exact alarm needs the exact-alarm permission; without it the alarm is
        // still set while idle, but the system may deliver it late.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
        return true
    }

    /** Epoch ms of the next time [c] is due after [now], or null. */
    fun nextAt(context: Context?, type: GestureType, c: TriggerConfig, now: Long): Long? = when (type) {
        GestureType.TIME_DAILY -> {
            val minute = TimeMath.parseHm(c.time)
            if (minute == null) null else {
                val cal = Calendar.getInstance().apply { timeInMillis = now }
                cal.set(Calendar.HOUR_OF_DAY, minute / 60); cal.set(Calendar.MINUTE, minute % 60)
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
                val days = c.days ?: 0
                var found: Long? = null
                // The range 0..7 tries today and the next seven days. With days = 1 (Monday only),
                // a 09:00 time and now on Monday at 10:00, today's 09:00 has already passed, so
                // the loop reaches next Monday at i = 7. A days value of 0 accepts any day.
                for (i in 0..7) {
                    if (cal.timeInMillis > now && (days == 0 || days and dayBit(cal) != 0)) { found = cal.timeInMillis; break }
                    cal.add(Calendar.DAY_OF_YEAR, 1)
                }
                found
            }
        }
        // 15 minutes gives now + 900000 ms; null, zero or negative minutes leave the rule unarmed.
        GestureType.TIME_INTERVAL -> c.minutes?.takeIf { it > 0 }?.let { now + it * 60_000L }
        GestureType.TIME_DATE -> {
            val minute = TimeMath.parseHm(c.time) ?: 0
            // Strict parsing rejects an out-of-range month or day instead of rolling it over. The
            // date is read in the default time zone, and a missing or bad time counts as midnight.
            // A moment that has passed yields null, so the rule is not armed again.
            val day = try { c.date?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(it) } } catch (_: Exception) { null }
            day?.time?.plus(minute * 60_000L)?.takeIf { it > now }
        }
        GestureType.TIME_SUN -> {
            // Saved coordinates come first, then the last known device location; with neither, the
            // rule is left unarmed.
            val loc = if (c.lat != null && c.lon != null) c.lat to c.lon else context?.let { lastLocation(it) }
            if (loc == null) null else {
                val cal = Calendar.getInstance().apply { timeInMillis = now }
                var found: Long? = null
                // polar day/night has no event some days: look a few days ahead
                for (i in 0..3) {
                    // Any value other than SUNSET, null included, asks for sunrise; the offset in
                    // minutes can move the moment before or after the event.
                    val t = sunTime(cal, loc.first, loc.second, c.sun != "SUNSET")
                        ?.plus((c.offsetMin ?: 0) * 60_000L)
                    if (t != null && t > now) { found = t; break }
                    cal.add(Calendar.DAY_OF_YEAR, 1)
                }
                found
            }
        }
        else -> null
    }

    /** Mon=1 … Sun=64, as the days mask stores them. */
    private fun dayBit(cal: Calendar): Int {
        // Example mask: Monday plus Friday is 1 + 16 = 17.
        val idx = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 // Monday → 0 … Sunday → 6
        return 1 shl idx
    }

    private fun lastLocation(context: Context): Pair<Double, Double>? = try {
        val lm = context.getSystemService(LocationManager::class.java)
        val l = lm?.let {
            // Providers are tried network, then GPS, then passive; a missing location permission
            // throws SecurityException, which becomes null below.
            it.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: it.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: it.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        }
        l?.let { it.latitude to it.longitude }
    } catch (_: SecurityException) { null }

    /**
     * Sunrise or sunset (epoch ms) on [day]'s date at the given place (the NOAA sunrise equation,
     * zenith 90.833°); null when the sun does not rise or set that day.
     */
    fun sunTime(day: Calendar, lat: Double, lon: Double, sunrise: Boolean): Long? {
        val n = day.get(Calendar.DAY_OF_YEAR)
        val lngHour = lon / 15.0
        val t = n + ((if (sunrise) 6.0 else 18.0) - lngHour) / 24.0
        val m = 0.9856 * t - 3.289
        var l = m + 1.916 * sin(Math.toRadians(m)) + 0.020 * sin(Math.toRadians(2 * m)) + 282.634
        l = (l % 360 + 360) % 360
        var ra = Math.toDegrees(atan(0.91764 * tan(Math.toRadians(l))))
        ra = (ra % 360 + 360) % 360
        // atan returns only -90..90, so ra is moved into the same 90° quadrant as l before it is
        // turned into hours.
        ra += floor(l / 90) * 90 - floor(ra / 90) * 90
        ra /= 15.0
        val sinDec = 0.39782 * sin(Math.toRadians(l))
        val cosDec = cos(asin(sinDec))
        val cosH = (cos(Math.toRadians(90.833)) - sinDec * sin(Math.toRadians(lat))) / (cosDec * cos(Math.toRadians(lat)))
        // Above 1 the sun stays below the horizon all day, and below -1 it stays above; either way
        // that date has no event, and nextAt tries the next day.
        if (cosH > 1 || cosH < -1) return null
        val h = (if (sunrise) 360 - Math.toDegrees(acos(cosH)) else Math.toDegrees(acos(cosH))) / 15.0
        val localT = h + ra - 0.06571 * t - 6.622
        // ut can fall below 0 or above 24, which puts the result on the day before or after the
        // date's UTC midnight.
        val ut = ((localT % 24 + 24) % 24) - lngHour
        val utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        }
        return utc.timeInMillis + (ut * 3_600_000).toLong()
    }

    /** A due time alarm: runs the rule, then arms its next occurrence. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION) return
            val id = intent.getLongExtra(EXTRA_RULE_ID, -1L)
            if (id < 0) return
            val app = context.applicationContext as? PrivaRixApp ?: return
            // goAsync keeps the broadcast alive past onReceive until finish runs in the finally
            // block, so the database read and the rule run happen on the IO scope.
            val done = goAsync()
            scope.launch {
                try {
                    val rule = app.ruleRepository.getById(id)
                    val type = rule?.let { GestureType.fromName(it.gestureType) }
                    // The rule is read again because it may have been disabled, deleted or moved
                    // to another trigger since the alarm was armed; then nothing runs and no new
                    // alarm is set.
                    if (rule != null && rule.enabled && type in TYPES) {
                        RuleDispatcher.runRuleById(app, id, mapOf("trigger" to type!!.name))
                        // Arming after the run chains the repeats; the next moment is counted from
                        // the time this line runs.
                        schedule(app, rule, type, app.ruleRepository.parseTrigger(rule))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "alarm for rule $id failed", e)
                } finally {
                    done.finish()
                }
            }
        }
    }
}
