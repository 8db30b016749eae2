package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Reader on/off state for mix mode, persisted in device-protected storage, and the
 * accessibility service flags and event types that go with it.
 */
object MixMode {

    /**
     * The prefs live in device-protected storage, so the reader state is readable before the user
     * unlocks the device.
     */
    private const val PREFS = "fmmix_mode"
    private const val KEY_ON = "reader_on"

    /** The connected reader service, or null. */
    @Volatile var host: ReaderService? = null

    /**
     * Volatile so writes from one thread are seen by readers on others.
     */
    @Volatile var ownCallScreenAt = 0L

    /** Reader-state change observers (e.g. the on-screen panel). Called on the main thread. */
    val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

    private val main = Handler(Looper.getMainLooper())

    /** Guards read-modify-write of the service's serviceInfo. */
    @JvmField val infoLock = Any()

    /** Event mask to request from the system, -1 when unset. Setting it re-applies the
     *  event types of the connected service when they change. */
    @Volatile var droidEvents = -1
        set(value) {
            // The value is stored even when no host is connected; applyFlags picks it up on the
            // next connect.
            field = value
            val h = host ?: return
            try {
                synchronized(infoLock) {
                    // Copy, modify and write back under infoLock, so concurrent updates cannot
                    // overwrite each other's fields.
                    val info = h.serviceInfo ?: return
                    val types = eventTypesFor(h.readerActive, value, eventsLegacy(h))
                    // Skipping an unchanged mask avoids a redundant serviceInfo write to the
                    // system.
                    if (info.eventTypes == types) return
                    info.eventTypes = types
                    h.serviceInfo = info
                }
            } catch (_: Throwable) {}
        }

    fun isRunning(): Boolean = host?.readerActive == true
    fun isServiceConnected(): Boolean = host != null

    /** Persist the reader state and apply it to the connected service and the listeners.
     *  Returns whether a service is connected. */
    fun set(c: Context, on: Boolean): Boolean {
        // commit() writes synchronously, so the state is on disk before listeners run.
        try { prefs(c).edit().putBoolean(KEY_ON, on).commit() } catch (_: Throwable) {}
        // Host is read once so the returned value stays consistent even if it changes meanwhile.
        val activeHost = host
        val connected = activeHost != null
        // Apply on the main thread: directly when already there, else posted.
        val update = MixModeRunnable(on)
        // Listeners and the service start/stop are always invoked on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) update.run() else main.post(update)
        return connected
    }

    fun isOn(c: Context): Boolean = try { prefs(c).getBoolean(KEY_ON, false) } catch (_: Throwable) { false }

    /**
     * The new state is derived from the stored pref, not from whether the service is running.
     */
    fun toggle(c: Context): Boolean = (!isOn(c)).also { set(c, it) }

    fun eventsLegacy(c: Context): Boolean =
        try { prefs(c).getBoolean("events_all_legacy", false) } catch (_: Throwable) { false }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun applyReaderState(on: Boolean) {
        val h = host
        if (h != null) {
            if (on) h.readerStart() else h.readerStop()
        }
        for (listener in listeners) {
            // One failing listener does not prevent the others from being notified.
            try { listener(on) } catch (_: Throwable) {}
        }
    }

    fun forgetDroidEvents() {
        // -1 means unset; eventTypesFor then only matters once a real mask is given.
        droidEvents = -1
    }

    /** Rewrite the service's flags, feedback type, notification timeout and event types
     *  for the reader being [active] or not. */
    fun applyFlags(s: AccessibilityService, active: Boolean) {
        try {
            synchronized(infoLock) {
                val info = s.serviceInfo ?: return
                val sdk = Build.VERSION.SDK_INT
                // These flag bits only apply from the shown SDK levels; below them the masks are 0
                // and leave flags untouched.
                val onBit = if (sdk >= 30) 4096 else 0
                val alwaysCleared = if (sdk >= 30) 16384 else 0
                val offCleared = if (sdk >= 31) 2048 else 0
                // 0x20 stays set in both states; bit 4 and onBit are added only while the reader
                // is active.
                info.flags = if (active) {
                    (info.flags or 4 or onBit or 0x20) and alwaysCleared.inv()
                } else {
                    ((info.flags and 4.inv()) and onBit.inv() and alwaysCleared.inv() and offCleared.inv()) or 0x20
                }
                if (!active && sdk >= 34) {
                    info.motionEventSources = 0
                }
                info.feedbackType = if (active) 7 else 16
                // A zero timeout while active delivers events without batching; 50ms when inactive
                // coalesces bursts.
                info.notificationTimeout = if (active) 0L else 50L
                info.eventTypes = eventTypesFor(active, droidEvents, eventsLegacy(s))
                s.serviceInfo = info
            }
        } catch (_: Throwable) {}
    }

    /** Event mask for the service: all events (-1) while the reader is active, in legacy
     *  mode, or when [droidEvents] is 0; otherwise [droidEvents]. */
    @JvmStatic
    fun eventTypesFor(active: Boolean, droidEvents: Int, legacy: Boolean): Int {
        // A droidEvents of 0 would request no events at all, so it is widened to every event.
        return if (active || legacy || droidEvents == 0) -1 else droidEvents
    }
}
