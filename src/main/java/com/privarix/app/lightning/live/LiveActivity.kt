/*
 * Builds a code-only screen (a state line, three large buttons, a hint and a selectable log inside
 * a ScrollView) that drives LiveService through intents. Each button reads the service's current
 * status at click time and either asks for permissions and then starts a feature, or sends an
 * "off" or stop intent. The permission continuation waits in afterPerm until onPermissionsResult
 * runs or drops it. Screen share adds a second step: the projection consent result is handed to
 * the service in onProjectionResult. A coroutine mirrors the combined status and line flows into
 * the labels, state text and log.
 */
package com.privarix.app.lightning.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.privarix.app.R
import com.privarix.app.lightning.LightningSettings
import androidx.activity.ComponentActivity
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Live voice screen: large, plain start/stop, camera and screen-share controls, gated by runtime
 * permissions (RECORD_AUDIO, plus POST_NOTIFICATIONS on API 33+). With the legacy setting on, the state
 * line is announced through an accessibility live region.
 */
class LiveActivity : ComponentActivity() {

    private lateinit var state: TextView
    private lateinit var main: Button        // start/stop live
    private lateinit var cam: Button         // camera feed on/off
    private lateinit var scr: Button         // screen share on/off
    private lateinit var log: TextView       // live service lines
    /**
     * Holds a single pending continuation. need sets it and onPermissionsResult runs it and clears
     * it, so a second request made before the first answer replaces the earlier one.
     */
    private var afterPerm: (() -> Unit)? = null
    /**
     * Lazy, so the setting is read once, on first use while the state view is built in onCreate.
     */
    private val legacyLive by lazy { LightningSettings(this).liveReaderLegacy }

    /**
     * Registered as field initializers, which happen before the activity is started, as the
     * Activity Result API requires.
     */
    private val perms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(),
        LiveActivityCallback(this, 0) as ActivityResultCallback<Map<String, Boolean>>)
    private val projection = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
        LiveActivityCallback(this, 1) as ActivityResultCallback<ActivityResult>)

    /** Requests whatever of [permissions] (plus POST_NOTIFICATIONS on API 33+) is still missing, then runs [then]. */
    private fun need(permissions: Array<String>, then: () -> Unit) {
        // Example: on API 34, need([RECORD_AUDIO, CAMERA]) checks three permissions. Below API 33
        // it checks only the two passed in.
        val all = permissions.toList() + if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        val missing = all.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // When everything is granted, then runs at once. Otherwise only the missing names are
        // requested. If only POST_NOTIFICATIONS is missing, onPermissionsResult filters it out,
        // finds nothing left to check, and runs the continuation even if that permission is
        // denied.
        if (missing.isEmpty()) then() else { afterPerm = then; perms.launch(missing.toTypedArray()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.live_title)
        // Converts 16dp to pixels. At density 2.0 this gives 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        state = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            // Changes to the state text are announced only when the legacy setting is on.
            accessibilityLiveRegion = if (legacyLive) View.ACCESSIBILITY_LIVE_REGION_POLITE
                                      else View.ACCESSIBILITY_LIVE_REGION_NONE
        }
        // Start or stop is chosen from the status snapshot at click time, not from the button's
        // label.
        main = big(R.string.live_start) {
            if (LiveService.status.value.phase == LiveService.Phase.OFF)
                need(arrayOf(Manifest.permission.RECORD_AUDIO)) {
                    ContextCompat.startForegroundService(this, LiveService.intent(this, "fmd.live.START")) }
            else startService(LiveService.intent(this, "fmd.live.STOP"))
        }
        cam = big(R.string.live_camera) {
            if (!LiveService.status.value.camera)
                // The camera feed needs both the microphone and the camera.
                need(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) {
                    ContextCompat.startForegroundService(this, LiveService.intent(this, "fmd.live.CAMERA")
                        .putExtra("on", true)) }
            else startService(LiveService.intent(this, "fmd.live.CAMERA").putExtra("on", false))
        }
        scr = big(R.string.live_screen) {
            if (!LiveService.status.value.screen)
                need(arrayOf(Manifest.permission.RECORD_AUDIO)) {
                    // Screen share asks for the user's capture consent first. The service gets the
                    // SCREEN "on" intent only from onProjectionResult.
                    val mpm = getSystemService(MediaProjectionManager::class.java)
                    @Suppress("DEPRECATION")
                    projection.launch(mpm.createScreenCaptureIntent()) }
            else startService(LiveService.intent(this, "fmd.live.SCREEN").putExtra("on", false))
        }
        val falseStarts = TextView(this).apply { setText(R.string.live_hint); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) }
        log = TextView(this).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); setTextIsSelectable(true) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
            addView(state); addView(main); addView(cam); addView(scr); addView(falseStarts); addView(log)
        }.let { ScrollView(this).apply { addView(it) } })

        // Launched with EXTRA_AUTOSTART: bring the session up right away, asking for the mic permission first
        // if it is missing.
        autostart(intent)

        // Mirror the service status and its lines in the UI.
        lifecycleScope.launch {
            // combine emits only after both flows have emitted once, and again whenever either one
            // changes. Collection in lifecycleScope stops when the activity is destroyed.
            combine(LiveService.status, LiveService.lines) { s, ls -> s to ls }
                .collect { (s, ls) ->
                    val running = s.phase != LiveService.Phase.OFF
                    main.setText(if (running) R.string.live_stop else R.string.live_start)
                    cam.setText(if (s.camera) R.string.live_camera_stop else R.string.live_camera)
                    scr.setText(if (s.screen) R.string.live_screen_stop else R.string.live_screen)
                    val phase = when (s.phase) {
                        LiveService.Phase.OFF -> getString(R.string.live_off)
                        LiveService.Phase.CONNECTING -> getString(R.string.live_connecting)
                        LiveService.Phase.LISTENING -> getString(R.string.live_listening)
                        LiveService.Phase.SPEAKING -> getString(R.string.live_speaking)
                        LiveService.Phase.ERROR -> getString(R.string.live_error)
                    }
                    // The service's line is shown only in the ERROR phase.
                    val err = if (s.phase == LiveService.Phase.ERROR) s.line else null
                    // Blank parts are dropped. A non-error phase with an empty model shows only
                    // the phase word, while ERROR with a line and a model shows three parts joined
                    // by " · ".
                    state.text = listOf(phase, err ?: "", s.model).filter { it.isNotBlank() }.joinToString(" · ")
                    log.text = ls.joinToString("\n\n")
                }
        }
    }

    // A new launch intent may carry the autostart flag again.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        autostart(intent)
    }

    /** Consumes the autostart flag once (clearing it so it is not handled again) and starts the session if it is off. */
    private fun autostart(intent: Intent?) {
        // Comparing with != true also returns early for a null intent.
        if (intent?.getBooleanExtra(EXTRA_AUTOSTART, false) != true) return
        // The flag is removed from the intent object so the same intent does not start the session
        // a second time.
        intent.removeExtra(EXTRA_AUTOSTART)
        if (LiveService.status.value.phase == LiveService.Phase.OFF)
            need(arrayOf(Manifest.permission.RECORD_AUDIO)) {
                ContextCompat.startForegroundService(this, LiveService.intent(this, "fmd.live.START")) }
    }

    private fun big(text: Int, onClick: () -> Unit) = Button(this).apply {
        // 24sp text and a 96dp minimum height. At density 2.0 that is 192 px.
        setText(text); setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f); minHeight = (96 * resources.displayMetrics.density).toInt()
        setOnClickListener { onClick() }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The 24 top margin is in raw
        // pixels, not dp.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 24 }
    }

    companion object {
        const val EXTRA_AUTOSTART = "autostart"

        @JvmStatic
        fun onPermissionsResult(a: LiveActivity, r: Map<*, *>) {
            // POST_NOTIFICATIONS is optional; only the other grants decide.
            val needed = r.filterKeys { it != Manifest.permission.POST_NOTIFICATIONS }
            // On any denial the continuation is skipped and the state line shows the
            // need-permission message instead.
            if (needed.values.all { it == true }) a.afterPerm?.invoke() else a.state.text = a.getString(R.string.live_need_perm)
            // Cleared on both paths, so a later result cannot run a stale action.
            a.afterPerm = null
        }

        @JvmStatic
        fun onProjectionResult(a: LiveActivity, r: ActivityResult) {
            // A cancelled or empty consent result starts nothing, so the screen share stays off.
            if (r.resultCode == Activity.RESULT_OK && r.data != null) ContextCompat.startForegroundService(
                a, LiveService.intent(a, "fmd.live.SCREEN")
                    .putExtra("on", true)
                    .putExtra("result", r.resultCode)
                    .putExtra("data", r.data))
        }
    }
}
