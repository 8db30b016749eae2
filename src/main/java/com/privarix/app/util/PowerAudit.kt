/*
 * Reports the app's state as text lines: battery, power and thermal state, this package's running
 * services, CPU use, and names that callers have marked open with on and closed with off. Those
 * names live in one thread-safe map of name to start time, shared across the process, and lines
 * reads a copy of it. The battery, power, service and CPU probes each catch their own failures, so
 * a failing probe only drops its own lines.
 */
package com.privarix.app.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.util.concurrent.ConcurrentHashMap

/**
 * A live audit of this process: battery state, power state, which of our
 * services are running, and what has been reported as held open.
 */
object PowerAudit {

    /**
     * Maps each name to the wall-clock millisecond it was marked open; the concurrent map lets on
     * and off come from any thread.
     */
    private val active = ConcurrentHashMap<String, Long>()

    fun on(what: String) { active[what] = System.currentTimeMillis() }
    fun off(what: String) { active.remove(what) }
    fun snapshot(): Map<String, Long> = HashMap(active)

    fun lines(context: Context): List<String> {
        val out = ArrayList<String>()
        try {
            // Registering a null receiver returns the current sticky battery intent without
            // subscribing to later changes.
            val batt = context.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            if (batt != null) {
                val level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // For example, level 45 of scale 50 gives 90; a missing level or a zero scale
                // gives -1.
                val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
                // Temperature arrives in tenths of a degree, so 312 prints as 31.2 C.
                val temp = batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
                val plugged = batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                out.add("level $pct% temp ${temp / 10.0} C plugged=$plugged")
            }
        } catch (_: Exception) {}

        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val screen = pm.isInteractive
            val save = pm.isPowerSaveMode
            val idle = pm.isDeviceIdleMode
            // Thermal status exists only from API 29 on, so older devices leave the field out.
            val thermal = if (Build.VERSION.SDK_INT >= 29)
                " thermal=${pm.currentThermalStatus}" else ""
            out.add("screen_on=$screen power_save=$save idle=$idle$thermal")
            val ignoring = pm.isIgnoringBatteryOptimizations(context.packageName)
            out.add("battery_opt_exempt=$ignoring")
        } catch (_: Exception) {}

        try {
            @Suppress("DEPRECATION")
            val services = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(50)
                .filter { it.service.packageName == context.packageName }
                .joinToString(", ") {
                    val fg = if (it.foreground) "(fg)" else ""
                    "${it.service.shortClassName}$fg"
                }
                .ifBlank { "none" }
            out.add("services: $services")
        } catch (_: Exception) {}

        // Everything reported as open right now, with how long it has been held.
        val now = System.currentTimeMillis()
        // Entries are sorted by name so the output order is stable; held time is in whole seconds,
        // so 2500 ms ago shows as 2s.
        val held = snapshot().entries.sortedBy { it.key }.joinToString(", ") {
            "${it.key} ${(now - it.value) / 1000}s"
        }.ifBlank { "nothing held" }
        out.add("active: $held")

        try {
            val cpu = android.os.Process.getElapsedCpuTime()
            val threads = Thread.activeCount()
            out.add("cpu_ms_this_process=$cpu threads=$threads")
        } catch (_: Exception) {}

        return out
    }
}
