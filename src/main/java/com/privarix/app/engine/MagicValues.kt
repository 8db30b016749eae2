package com.privarix.app.engine

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import com.privarix.app.R
import com.privarix.app.util.L10n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Predefined "magic variables". Unlike manual Variables, these are NOT resolved
 * from storage — their value is computed live whenever something reads them.
 *
 * [ENTRIES] lists them with their labels, [NAMES] holds their names and [get]
 * resolves a value.
 */
object MagicValues {

    /**
     * Name is the key used in templates; labelRes is only for display.
     */
    data class Entry(val name: String, val labelRes: Int)

    /** All magic values with their label resources, in display order. */
    val ENTRIES = listOf(
        Entry("battery", R.string.mv_battery),
        Entry("charging", R.string.mv_charging),
        Entry("time", R.string.mv_time),
        Entry("date", R.string.mv_date),
        Entry("weekday", R.string.mv_weekday),
        Entry("hour", R.string.mv_hour),
        Entry("minute", R.string.mv_minute),
        Entry("wifi_ssid", R.string.mv_wifi_ssid),
        Entry("last_caller", R.string.mv_last_caller),
        Entry("last_notif_app", R.string.mv_last_notif_app),
        Entry("last_notif_title", R.string.mv_last_notif_title),
        Entry("last_notif_text", R.string.mv_last_notif_text),
        Entry("fg_app", R.string.mv_fg_app),
        Entry("orientation", R.string.mv_orientation),
        Entry("fold", R.string.mv_fold),
        Entry("trigger", R.string.mv_trigger),
        Entry("trigger_text", R.string.mv_trigger_text),
        Entry("trigger_number", R.string.mv_trigger_number),
        Entry("trigger_app", R.string.mv_trigger_app),
    )

    /** Names of all magic values. */
    val NAMES: Set<String> = ENTRIES.map { it.name }.toSet()

    /** Live value of a magic value; "" if it can't be determined, null for an unknown name.
     *  The `trigger*` values are taken from the trigger event map. */
    fun get(c: Context, name: String, trigger: Map<String, String?>): String? {
        // One timestamp is taken per call, so every date and time field below reads the same
        // instant.
        val now = Date()
        return when (name) {
            "battery" -> batteryLevel(c).takeIf { it >= 0 }?.toString() ?: ""
            "charging" -> charging(c)?.toString() ?: ""
            "time" -> SimpleDateFormat("HH:mm", Locale.US).format(now)
            "date" -> SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
            "weekday" -> SimpleDateFormat("EEEE", L10n.ctx(c).resources.configuration.locales[0]).format(now)
            "hour" -> SimpleDateFormat("H", Locale.US).format(now)
            "minute" -> SimpleDateFormat("m", Locale.US).format(now)
            "wifi_ssid" -> wifiSsid(c)
            // Last-event magic sources (see LastEvents).
            "last_caller" -> LastEvents.get(c, "caller")
            "last_notif_app" -> LastEvents.get(c, "notif_app")
            "last_notif_title" -> LastEvents.get(c, "notif_title")
            "last_notif_text" -> LastEvents.get(c, "notif_text")
            "fg_app" -> com.privarix.app.util.DeviceStateMonitor.foregroundPackage ?: ""
            "orientation" -> L10n.str(c, com.privarix.app.util.DeviceStateMonitor.posture().labelRes)
            "fold" -> L10n.str(c, com.privarix.app.util.DeviceStateMonitor.foldReading().state.labelRes)
            "trigger" -> trigger["trigger"] ?: ""
            "trigger_text" -> trigger["text"] ?: ""
            "trigger_number" -> trigger["number"] ?: ""
            "trigger_app" -> trigger["app"] ?: ""
            else -> null
        }
    }

    /** Resolver for templates/parameters: unless only variables are asked for, a magic
     *  value wins over a manual variable with the same name; then the scope's variable,
     *  then the manual VariableStore, else unresolved (null). */
    fun resolver(
        c: Context,
        scope: VarScope?,
        trigger: Map<String, String?>,
    ): Templates.Resolver = Templates.Resolver { name, variablesOnly ->
        if (!variablesOnly) {
            // A non-null result, even "", is a known magic name and shadows any variable with that
            // name.
            val v = get(c, name, trigger)
            if (v != null) return@Resolver v
        }
        // Scope variables take precedence over global ones; null when neither has the name.
        scope?.get(name)?.value ?: VariableStore.get(name)?.value
    }

    /** [resolver]'s lookup as one call (Java callers: [TemplateVarResolver]). */
    @JvmStatic
    fun resolveVariable(
        scope: VarScope?,
        c: Context,
        trigger: Map<String, String?>,
        name: String,
        variablesOnly: Boolean,
    ): String? {
        if (!variablesOnly) get(c, name, trigger)?.let { return it }
        return scope?.get(name)?.value ?: VariableStore.get(name)?.value
    }

    // ---- device state probes (-1/null when undeterminable) ----

    fun batteryLevel(c: Context): Int {
        // A null receiver only reads the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything, so nothing needs unregistering; null means no such broadcast is available.
        val bm = c.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return -1
        val level = bm.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = bm.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Percentage from the sticky broadcast's raw level and scale, e.g. level 45 of scale 50
        // gives 90; a missing extra or a zero scale yields -1 instead of dividing by zero.
        return if (level >= 0 && scale > 0) (level * 100 / scale) else -1
    }

    fun charging(c: Context): Boolean? {
        val bm = c.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null
        // EXTRA_PLUGGED is 0 when on battery and a nonzero plug type otherwise, so any power
        // source counts as charging.
        return bm.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    /** Current WiFi network name, or "" if undeterminable. */
    @Suppress("DEPRECATION")
    fun wifiSsid(c: Context): String = try {
        // Any failure here, such as a missing service or a denied permission, falls through to the
        // catch and gives "".
        val wm = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The cleaned SSID is compared against WifiManager.UNKNOWN_SSID, which is reported when
        // the name can't be read, and that case becomes "".
        TriggerMatcher.cleanSsid(wm.connectionInfo?.ssid).takeIf { it != android.net.wifi.WifiManager.UNKNOWN_SSID } ?: ""
    } catch (e: Exception) { "" }
}
