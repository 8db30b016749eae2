package com.privarix.app.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.window.layout.WindowInfoTracker
import com.bralavan.screenreader.service.MixMode
import com.bralavan.screenreader.service.ReaderService
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.edition.Edition
import com.privarix.app.engine.SystemTriggers
import com.privarix.app.engine.UiRecorder
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.DeviceStateMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/**
 * The accessibility service that runs FMD on top of the reader's
 * {@link ReaderService}: hardware key events go to {@link KeyInputHub},
 * window changes feed the foreground app to {@link DeviceStateMonitor} and
 * {@link SystemTriggers}, and on Android 11+ the window fold state is tracked.
 */
class GestureAccessibilityService : ReaderService() {

    /** Scope for the service's background work, cancelled on destroy. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The fold-state collector on Android 11+, null when not running. */
    private var windowJob: Job? = null

    /** The condition evaluator, built on first use. */
    private val conditionEvaluator = lazy { ConditionEvaluator(this) }

    /** True only while this instance is connected and running FMD. */
    @Volatile private var fmdUp = false

    /** True once the system has torn this instance down, so a deferred
        connect does not run any more. */
    @Volatile private var gone = false

    /**
     * Optional tap that receives every accessibility event; changing it
     * between set and unset refreshes {@link A11yEvents}. {@link eventSeq}
     * counts the events.
     */
    companion object {
        /** The connected instance; set on connect and cleared on destroy. */
        @Volatile var instance: GestureAccessibilityService? = null
            private set

        @Volatile var eventTap: ((android.view.accessibility.AccessibilityEvent) -> Unit)? = null
            set(value) {
                // refresh runs only when the tap goes from absent to present or back, not when one
                // tap replaces another.
                val replacing = field != null
                field = value
                if (replacing != (value != null)) A11yEvents.INSTANCE.refresh() // tap added or removed
            }
        @JvmStatic
        @Volatile var eventSeq: Long = 0
        private const val TAG = "GestureA11y"

        /** Source id of the fold reports from this service's window context. */
        private val WINDOW_SOURCE = R.string.fold_win_service
    }

    // ========================================================================
    // Lifecycle.
    // ========================================================================

    /**
     * Connects FMD once the application reports it is ready.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        // Cleared because a reconnect may follow an earlier onDestroy on the same instance.
        gone = false
        val fmd = application as? PrivaRixApp
        if (fmd == null) {
            // Not our application class: connect directly.
            fmdConnect()
        } else fmd.whenFmdReady { if (!gone && !fmdUp) fmdConnect() }
    }

    /**
     * FMD's own connect work: arms the key input, the condition evaluator,
     * fold tracking and key filtering, then starts the foreground service.
     */
    private fun fmdConnect() {
        // Set first so that events and key presses arriving during setup are already handled.
        fmdUp = true
        instance = this
        KeyInputHub.init(this)

        conditionEvaluator.value.start()
        startWindowFoldTracking()
        // Ask for key events so the volume keys reach KeyInputHub.
        synchronized(MixMode.infoLock) {
            val info = serviceInfo // fresh copy from the interface
            if (info != null) {
                info.flags = info.flags or
                    AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            }
            serviceInfo = info // assigned back so the change takes effect
        }
        // Runs after the flags change, so the event settings are recomputed with FMD up.
        A11yEvents.INSTANCE.refresh()

        startForegroundListening()

        Log.i(TAG, "connected; listening for the volume keys")
    }

    /**
     * Starts the persistent foreground service; a failure is only logged.
     */
    private fun startForegroundListening() {
        val intent = Intent(this, GestureForegroundService::class.java)
        try {
            startForegroundService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot start foreground service", e)
        }
    }

    /**
     * Collects the window layout reports of a window context on the default
     * display and hands them to {@link DeviceStateMonitor} (Android 11+).
     */
    private fun startWindowFoldTracking() {
        // Returns early when a collector is already running, so a second connect does not start
        // another one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || windowJob != null) return
        try {
            val display = getSystemService(DisplayManager::class.java)
                .getDisplay(Display.DEFAULT_DISPLAY) ?: return
            // A window context of the overlay type on the default display, because the layout
            // reports are tied to a window context.
            val originContext = createDisplayContext(display)
                .createWindowContext(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, null)
            windowJob = scope.launch {
                try {
                    val tracker = WindowInfoTracker.getOrCreate(originContext)
                    tracker.windowLayoutInfo(originContext)
                        .flowOn(Dispatchers.Main)
                        .collect { DeviceStateMonitor.onWindowLayoutInfo(it, WINDOW_SOURCE) }
                } catch (e: Throwable) {
                    Log.w(TAG, "WindowInfoTracker unavailable in service: ${e.message}")
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "cannot create window context: ${e.message}")
        }
    }

    /** The condition evaluator of this service. */
    fun conditionEvaluator(): ConditionEvaluator = conditionEvaluator.value

    /** The volume status text, built by {@link KeyInputHub}. */
    fun volumeStatusAr(): String = KeyInputHub.volumeStatusAr(this)

    // ========================================================================
    // Accessibility events + disconnect.
    // ========================================================================

    override fun onAccessibilityEvent(event: android.view.accessibility.AccessibilityEvent) {
        super.onAccessibilityEvent(event)
        // Events that arrive before fmdConnect still reach the reader through super, but FMD
        // ignores them.
        if (!fmdUp) return // nothing before fmdConnect
        eventSeq++
        try { eventTap?.invoke(event) } catch (_: Throwable) {} // a failing tap must not break event handling
        // Foreground-app tracking from window state changes.
        if (event.eventType ==
            android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            val pkg = event.packageName?.toString()
            if (!pkg.isNullOrBlank()) {
                DeviceStateMonitor.foregroundPackage = pkg
                DeviceStateMonitor.foregroundAt = android.os.SystemClock.elapsedRealtime()
                // An input method window is recorded above but does not fire
                // the foreground-app trigger.
                val isIme = event.className?.toString()
                    ?.contains("InputMethod") ?: false
                if (!isIme) SystemTriggers.onForegroundApp(this, pkg)
            }
        }
        UiRecorder.onEvent(event) { p ->
            try {
                // The label lookup falls back to the package name when the package is not found.
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(p, 0)).toString()
            } catch (e: Exception) {
                p
            }
        }
    }

    override fun onInterrupt() {
        super.onInterrupt()
        Log.w(TAG, "interrupted")
    }

    /**
     * Tears down the FMD side; the key detectors and the foreground service
     * are stopped unless the edition still wants the foreground service.
     */
    override fun onDestroy() {
        gone = true // stops a deferred fmdConnect that has not run yet
        // An instance that never connected has nothing of FMD's to tear down.
        if (!fmdUp) { super.onDestroy(); return } // this instance never connected
        fmdUp = false
        // Checked so that destroy does not build an evaluator only to stop it.
        if (conditionEvaluator.isInitialized()) conditionEvaluator.value.stop()
        windowJob?.cancel(); windowJob = null
        // Drop this source's last fold report.
        DeviceStateMonitor.clearWindowFold(WINDOW_SOURCE)
        DeviceStateMonitor.foregroundPackage = null
        scope.cancel()
        instance = null

        MixMode.forgetDroidEvents()
        // When the edition keeps the foreground service, key detection stays armed there after the
        // accessibility service goes.
        if (!Edition.wantsForegroundService(this)) {
            KeyInputHub.resetDetectors()
            stopService(Intent(this, GestureForegroundService::class.java))
        }
        super.onDestroy()
    }

    /** While the reader is active and practicing, the library handles the key;
     *  otherwise {@link KeyInputHub} may consume it. */
    override fun onKeyEvent(event: android.view.KeyEvent): Boolean {
        // With the reader active and practising, FMD does not see the key at all.
        if (readerActive && practicingNow())
            return super.onKeyEvent(event)
        // A key consumed by KeyInputHub is not passed on to the reader.
        if (fmdUp && KeyInputHub.fromAccessibility(this, event)) return true
        return super.onKeyEvent(event)
    }
}
