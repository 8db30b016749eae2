/*
 * Runs one automation step for a GestureAction by dispatching on its type to small handlers. The
 * handlers change variables, open settings screens, adjust audio, vibrate, bridge to a screen
 * reader, end calls, post or clear notifications, and send swipes or global actions through the
 * accessibility service. Every handler returns an ActionOutcome whose message comes from a
 * localized resource through ok or fail, and run returns null for types it does not handle. The
 * object keeps shared speech state (engine, readiness, applied locale and pending utterance
 * callbacks), and a mutex serializes engine creation.
 */
package com.privarix.app.util

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Path
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telecom.TelecomManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.core.KotlinProgram
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.VarType
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.VarOps
import com.privarix.app.interop.ReaderLink
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Actions: variables, network panels, sound modes, screen reader bridges,
 *  vibration, swipes, global actions, calls and notifications. */
object Actions3 {

    /**
     * Compared with the action's target in variable(); only an exact match passes true as the last
     * argument of VarOps.set.
     */
    const val TARGET_LOCAL = "LOCAL"

    /**
     * Each list holds the keys that the matching mapping function below recognizes. Any key
     * outside a list falls to that function's else branch, so an unknown stream key behaves as
     * "RING".
     */
    val STREAMS = listOf("RING", "MEDIA", "ALARM", "NOTIFICATION", "CALL")
    val RINGER_MODES = listOf("NORMAL", "VIBRATE", "SILENT")
    val DIRECTIONS = listOf("UP", "DOWN", "LEFT", "RIGHT")
    val GLOBALS = listOf("BACK", "HOME", "RECENTS", "NOTIFICATIONS",
        "QUICK_SETTINGS", "POWER_DIALOG", "LOCK_SCREEN", "SCREENSHOT")

    /**
     * ok and fail differ only in the success flag. Both format the resource with args through
     * L10n.str, so every message this object reports is localized.
     */
    private fun ok(ctx: Context, res: Int, vararg args: Any) =
        ActionOutcome(true, s(ctx, res, *args))
    private fun fail(ctx: Context, res: Int, vararg args: Any) =
        ActionOutcome(false, s(ctx, res, *args))
    private fun s(ctx: Context, res: Int, vararg args: Any) = L10n.str(ctx, res, *args)

    /**
     * Null or unknown keys map to STREAM_RING, the same default streamLabel uses, so volume()
     * reports the stream it actually changed.
     */
    fun streamOf(m: String?) = when (m) {
        "MEDIA" -> AudioManager.STREAM_MUSIC
        "ALARM" -> AudioManager.STREAM_ALARM
        "NOTIFICATION" -> AudioManager.STREAM_NOTIFICATION
        "CALL" -> AudioManager.STREAM_VOICE_CALL
        else -> AudioManager.STREAM_RING
    }
    /**
     * Returns a resource id, not text; callers resolve it with s() before putting it in a message.
     */
    fun streamLabel(m: String?) = when (m) {
        "MEDIA" -> R.string.stream_media
        "ALARM" -> R.string.stream_alarm
        "NOTIFICATION" -> R.string.stream_notification
        "CALL" -> R.string.stream_call
        else -> R.string.stream_ring
    }
    fun ringerLabel(m: String?) = when (m) {
        "VIBRATE" -> R.string.ringer_vibrate
        "SILENT" -> R.string.ringer_silent
        else -> R.string.ringer_normal
    }
    fun directionLabel(m: String?) = when (m) {
        "DOWN" -> R.string.dir_down
        "LEFT" -> R.string.dir_left
        "RIGHT" -> R.string.dir_right
        else -> R.string.dir_up
    }
    /**
     * The BACK default matches the else branch in global(), so the label and the performed action
     * agree for unknown keys.
     */
    fun globalLabel(m: String?) = when (m) {
        "HOME" -> R.string.glob_home
        "RECENTS" -> R.string.glob_recents
        "NOTIFICATIONS" -> R.string.glob_notifications
        "QUICK_SETTINGS" -> R.string.glob_quick
        "POWER_DIALOG" -> R.string.glob_power
        "LOCK_SCREEN" -> R.string.glob_lock
        "SCREENSHOT" -> R.string.glob_screenshot
        else -> R.string.glob_back
    }

    /**
     * Returns null for any type not listed below, which lets a caller tell an unhandled type apart
     * from a failed one.
     */
    suspend fun run(ctx: Context, a: GestureAction, runCtx: RunContext): ActionOutcome? = when (a.type) {
        // Flow-control types are not evaluated here; running one on its own only reports the
        // act_block_test message.
        ActionType.LOGIC_IF, ActionType.LOGIC_ELSE_IF, ActionType.LOGIC_ELSE,
        ActionType.LOGIC_END_IF, ActionType.LOGIC_REPEAT, ActionType.LOGIC_REPEAT_WHILE,
        ActionType.LOGIC_END_REPEAT, ActionType.LOGIC_BREAK, ActionType.LOGIC_STOP,
        ActionType.LOGIC_WAIT_UNTIL, ActionType.RUN_RULE -> ok(ctx, R.string.act_block_test)

        ActionType.VAR_SET, ActionType.VAR_INC, ActionType.VAR_DEC,
        ActionType.VAR_APPEND, ActionType.VAR_CLEAR -> variable(ctx, a, runCtx)

        // None of these types changes a setting directly; each only opens a settings screen
        // through panel().
        ActionType.NET_WIFI, ActionType.NET_AIRPLANE, ActionType.NET_LOCATION, ActionType.NET_NFC ->
            panel(ctx, when (a.type) {
                // On Android 10 and later, Wi-Fi gets the floating settings panel; older releases
                // get the full Wi-Fi settings screen.
                ActionType.NET_WIFI -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    Settings.Panel.ACTION_WIFI else Settings.ACTION_WIFI_SETTINGS
                ActionType.NET_AIRPLANE -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
                ActionType.NET_LOCATION -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
                else -> Settings.ACTION_NFC_SETTINGS
            })

        ActionType.SOUND_VOLUME -> volume(ctx, a)
        ActionType.SOUND_RINGER -> ringer(ctx, a)
        ActionType.SOUND_PLAY -> play(ctx, a)
        ActionType.SOUND_VIBRATE -> vibrate(ctx, a.param)
        // Uses the screen reader when it is running and accepts the text; otherwise it uses the
        // app's own speech engine.
        ActionType.SOUND_TTS -> speakOrReader(ctx, a.param)

        // A missing mode defaults to "TOGGLE" here and to "NEXT" for SR_ACTION.
        ActionType.SR_MODE -> MixReader.run(ctx, a.mode ?: "TOGGLE")
        ActionType.SR_ACTION -> readerResult(ctx, ReaderLink.runAction(ctx, a.mode ?: "NEXT"),
            s(ctx, ReaderLink.actionLabel(a.mode)))
        // Blank text is rejected before ReaderLink is called. Mode "QUEUE" passes true as the
        // queue flag, and the success label shows at most the first 60 characters.
        ActionType.SR_SPEAK -> if (a.param.isBlank()) fail(ctx, R.string.tts_err_empty) else
            readerResult(ctx, ReaderLink.speak(ctx, a.param, a.mode == "QUEUE"),
                a.param.take(60))

        ActionType.CALL_REJECT, ActionType.CALL_END -> endCall(ctx)

        // Only posting is moved to the main dispatcher; clearing runs on the caller's dispatcher.
        ActionType.NOTIF_SHOW -> withContext(Dispatchers.Main) { showNotification(ctx, a) }
        ActionType.NOTIF_CLEAR -> clearNotification(ctx, a)

        ActionType.UI_SWIPE -> swipe(ctx, a)
        ActionType.UI_GLOBAL -> global(ctx, a)
        else -> null
    }

    // ---- variables ----
    private fun variable(ctx: Context, a: GestureAction, runCtx: RunContext): ActionOutcome {
        // The name is only trimmed here; VarOps judges whether it is valid and reports BAD_NAME if
        // not.
        val name = a.param.trim()
        val res = when (a.type) {
            // The mode names a VarType, and a null or unknown mode falls back to TEXT. A missing
            // extra sets the empty string.
            ActionType.VAR_SET -> VarOps.set(runCtx.scope, name, a.extra ?: "",
                VarType.values().firstOrNull { it.name == a.mode } ?: VarType.TEXT,
                a.target == TARGET_LOCAL)
            // Increment and decrement share VarOps.add with a sign. A missing extra means a step
            // of "1", so VAR_DEC with no extra passes "1" and -1.
            ActionType.VAR_INC -> VarOps.add(runCtx.scope, name, a.extra ?: "1", 1)
            ActionType.VAR_DEC -> VarOps.add(runCtx.scope, name, a.extra ?: "1", -1)
            ActionType.VAR_APPEND -> VarOps.append(runCtx.scope, name, a.extra ?: "")
            else -> VarOps.clear(runCtx.scope, name)   // VAR_CLEAR
        }
        // On success the message shows the name and at most 80 characters of the resulting value.
        // Error codes other than the three listed map to var_err_value.
        return if (res.ok) ok(ctx, R.string.var_done, name, res.value.take(80))
        else fail(ctx, when (res.err) {
            VarOps.Err.BAD_NAME -> R.string.var_err_name
            VarOps.Err.NOT_A_NUMBER -> R.string.var_err_number
            VarOps.Err.MISSING -> R.string.var_err_missing
            else -> R.string.var_err_value
        }, name)
    }

    // ---- network (settings panels) ----
    private fun panel(ctx: Context, action: String): ActionOutcome {
        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity. If the requested
        // screen cannot be started, the general Settings screen is opened instead, and both paths
        // report success.
        return try {
            ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ok(ctx, R.string.net_panel_opened)
        } catch (e: Exception) {
            ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ok(ctx, R.string.net_panel_opened)
        }
    }

    // ---- sound ----
    private fun volume(ctx: Context, a: GestureAction): ActionOutcome {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val stream = streamOf(a.mode)
        // Value is a percentage (default 50, clamped 0..100) mapped linearly onto [min, max] and
        // truncated. With min 0 and max 15, 50% gives 7.5, which becomes 7. With min 1 and max 15,
        // it gives 1 + 14 × 0.5 = 8.
        val pct = (a.value ?: 50).coerceIn(0, 100)
        val max = am.getStreamMaxVolume(stream)
        // The stream minimum is only queried on Android 9 and later; earlier releases assume 0.
        val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) am.getStreamMinVolume(stream) else 0
        val level = (min + (max - min) * pct / 100.0).toInt().coerceIn(min, max)
        return try {
            // A SecurityException here is reported as missing Do Not Disturb access.
            am.setStreamVolume(stream, level, 0)   // 0 = no system UI
            ok(ctx, R.string.vol_done, s(ctx, streamLabel(a.mode)), pct)
        } catch (e: SecurityException) { fail(ctx, R.string.err_need_dnd_access) }
    }

    private fun ringer(ctx: Context, a: GestureAction): ActionOutcome {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Unknown or null modes set the normal ringer.
        val mode = when (a.mode) {
            "VIBRATE" -> AudioManager.RINGER_MODE_VIBRATE
            "SILENT" -> AudioManager.RINGER_MODE_SILENT
            else -> AudioManager.RINGER_MODE_NORMAL
        }
        return try {
            am.ringerMode = mode
            ok(ctx, R.string.ringer_done, s(ctx, ringerLabel(a.mode)))
        } catch (e: SecurityException) {
            // Opening the policy-access settings is best effort; failure to open it is ignored,
            // and the action still fails.
            try { ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
            fail(ctx, R.string.err_need_dnd_access)
        }
    }

    private suspend fun play(ctx: Context, a: GestureAction): ActionOutcome = withContext(Dispatchers.Main) {
        // "ALARM" selects the alarm default tone and alarm usage; any other mode uses the
        // notification tone and notification usage.
        val type = if (a.mode == "ALARM") RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION
        // A non-blank param is parsed as a URI. Otherwise the default tone for the type is used,
        // and if neither exists the action fails.
        val uri = a.param.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
            ?: RingtoneManager.getDefaultUri(type)
            ?: return@withContext fail(ctx, R.string.sound_err_none)
        val r = RingtoneManager.getRingtone(ctx, uri) ?: return@withContext fail(ctx, R.string.sound_err_none)
        // setLooping exists only on Android 9 and later; older releases keep the ringtone's own
        // looping behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(false)
        r.audioAttributes = android.media.AudioAttributes.Builder()
            .setUsage(if (a.mode == "ALARM") android.media.AudioAttributes.USAGE_ALARM
            else android.media.AudioAttributes.USAGE_NOTIFICATION).build()
        r.play()
        // Playback is stopped after 30 seconds. The action returns right away without waiting for
        // the sound to finish.
        Handler(Looper.getMainLooper()).postDelayed({ try { r.stop() } catch (_: Exception) {} }, 30_000)
        ok(ctx, R.string.sound_playing)
    }

    // ---- vibration pattern ----
    private fun vibrate(ctx: Context, pattern: String): ActionOutcome {
        // parsePattern always prepends a zero delay. For example, "400,200,400" becomes
        // [0,400,200,400]: no wait, 400 ms on, 200 ms off, 400 ms on.
        val timings = parsePattern(pattern) ?: return fail(ctx, R.string.vib_err_pattern)
        // Android 12 and later get the default vibrator from VibratorManager; older releases use
        // the deprecated vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        else @Suppress("DEPRECATION") (ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        if (!vibrator.hasVibrator()) return fail(ctx, R.string.vib_err_none)
        // A repeat index of -1 plays the waveform once.
        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
        return ok(ctx, R.string.vib_done)
    }

    // ---- screen reader bridge ----
    private fun readerResult(ctx: Context, code: Int, label: String): ActionOutcome =
        if (code == 1) ok(ctx, R.string.srl_done, label) else fail(ctx, ReaderLink.errorRes(code))

    /** Reader running with non-blank text → speak via the reader; otherwise the app's own TTS. */
    private suspend fun speakOrReader(ctx: Context, text: String): ActionOutcome =
        if (!text.isBlank() && ReaderLink.running(ctx) &&
            ReaderLink.speak(ctx, text, true) == 1)
            /**
             * The reader is always asked to queue the text. Any result other than 1 falls back to
             * speak(), so blank text ends there with tts_err_empty.
             */
            ok(ctx, R.string.tts_done, text.take(60))
        else speak(ctx, text)

    // ---- call (reject/end) ----
    private fun endCall(ctx: Context): ActionOutcome {
        // TelecomManager.endCall needs Android 9 and the ANSWER_PHONE_CALLS runtime permission;
        // each missing one gives its own message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return fail(ctx, R.string.call_err_api)
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS)
            != PackageManager.PERMISSION_GRANTED) return fail(ctx, R.string.call_err_perm)
        val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        @Suppress("DEPRECATION") val ended = tm.endCall()
        // A false result from endCall is reported as call_err_none.
        return if (ended) ok(ctx, R.string.call_ended_ok) else fail(ctx, R.string.call_err_none)
    }

    // ---- notifications with buttons ----
    const val NOTIF_CHANNEL = "fmd_custom"
    /**
     * Button intents set this app's package, so the broadcast is delivered only within the app.
     */
    const val ACTION_NOTIF_BUTTON = "com.privarix.app.NOTIF_BUTTON"
    const val EXTRA_RULE_ID = "rule_id"
    /**
     * Notification ids are this base plus the slot, so slots 1..9 use ids 7301..7309.
     */
    const val NOTIF_BASE_ID = 7300

    private fun showNotification(ctx: Context, a: GestureAction): ActionOutcome {
        // The runtime notification permission is only checked on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return fail(ctx, R.string.notif_err_perm)
        // The channel must exist before posting with NOTIF_CHANNEL, so it is created first if
        // missing.
        ensureChannel(ctx)
        // A null value uses slot 1, and any value is clamped to 1..9.
        val slot = (a.value ?: 1).coerceIn(1, 9)
        val nb = NotificationCompat.Builder(ctx, NOTIF_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(a.param.ifBlank { s(ctx, R.string.app_name) })
            .setContentText(a.extra ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(a.extra ?: ""))
            .setAutoCancel(true)
        (a.buttons ?: emptyList()).take(3).forEachIndexed { idx, b ->
            if (b.label.isBlank()) return@forEachIndexed
            // At most three buttons are added. A blank label is skipped but still uses its index.
            // The extras carry the rule id, rule name and slot to the receiver.
            val intent = Intent(ACTION_NOTIF_BUTTON).setPackage(ctx.packageName)
                .putExtra(EXTRA_RULE_ID, b.ruleId)
                .putExtra("rule_name", b.ruleName)
                .putExtra("slot", slot)
            // The request code slot*10+idx is distinct for each slot and button; slot 2, button 1
            // gives 21. This keeps FLAG_UPDATE_CURRENT from overwriting another button's extras.
            val pi = PendingIntent.getBroadcast(ctx, slot * 10 + idx, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            nb.addAction(0, b.label, pi)
        }
        // Posting the same slot again replaces that slot's earlier notification.
        ctx.getSystemService(NotificationManager::class.java)!!
            .notify(NOTIF_BASE_ID + slot, nb.build())
        return ok(ctx, R.string.notif_shown, slot)
    }

    private fun clearNotification(ctx: Context, a: GestureAction): ActionOutcome {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // A null or zero value clears all slots 1..9. Any other value cancels base + value without
        // clamping.
        val slot = a.value ?: 0
        if (slot != 0) nm.cancel(NOTIF_BASE_ID + slot)
        else for (i in 1..9) nm.cancel(NOTIF_BASE_ID + i)
        return ok(ctx, R.string.notif_cleared)
    }

    /** Ensures the notification channel exists. */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // A channel is only created when missing, so a later change to the label text does not
        // rename an existing channel.
        if (nm.getNotificationChannel(NOTIF_CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(NOTIF_CHANNEL,
                s(ctx, R.string.notif_channel_custom), NotificationManager.IMPORTANCE_DEFAULT))
    }

    // ---- gesture/swipe / global actions ----
    private suspend fun swipe(ctx: Context, a: GestureAction): ActionOutcome {
        // A null instance means the accessibility service is not connected, and no gesture is
        // attempted.
        val svc = GestureAccessibilityService.instance
            ?: return fail(ctx, R.string.ui_err_service_off)
        val dm = ctx.resources.displayMetrics
        val w = dm.widthPixels.toFloat(); val h = dm.heightPixels.toFloat()
        // Points are screen fractions: start x, start y, end x, end y. On a 1080×2400 screen the
        // default UP swipe goes from (540,1800) to (540,720).
        val pts = when (a.mode) {
            "DOWN" -> listOf(w * .5f, h * .3f, w * .5f, h * .75f)
            "LEFT" -> listOf(w * .8f, h * .5f, w * .2f, h * .5f)
            "RIGHT" -> listOf(w * .2f, h * .5f, w * .8f, h * .5f)
            else -> listOf(w * .5f, h * .75f, w * .5f, h * .3f)
        }
        // Duration defaults to 300 ms and is clamped to 50..3000 ms.
        val dur = (a.value ?: 300).toLong().coerceIn(50L, 3000L)
        val path = Path().apply { moveTo(pts[0], pts[1]); lineTo(pts[2], pts[3]) }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, dur)).build()
        // The gesture is dispatched on the main dispatcher, and the coroutine suspends until the
        // result callback. If dispatchGesture rejects the gesture, the coroutine resumes with
        // false. The isActive checks keep it from being resumed twice.
        val done = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Boolean> { c ->
                val cb = object : android.accessibilityservice.AccessibilityService.GestureResultCallback() {
                    override fun onCompleted(g: GestureDescription?) { if (c.isActive) c.resume(true) }
                    override fun onCancelled(g: GestureDescription?) { if (c.isActive) c.resume(false) }
                }
                if (!svc.dispatchGesture(gesture, cb, null)) if (c.isActive) c.resume(false)
            }
        }
        return if (done) ok(ctx, R.string.swipe_done, s(ctx, directionLabel(a.mode)))
        else fail(ctx, R.string.swipe_err)
    }

    private fun global(ctx: Context, a: GestureAction): ActionOutcome {
        val svc = GestureAccessibilityService.instance
            ?: return fail(ctx, R.string.ui_err_service_off)
        // Unknown or null modes perform BACK. Lock screen and screenshot need Android 9 and
        // otherwise fail with the same message as endCall's API check.
        val code = when (a.mode) {
            "HOME" -> AccessibilityService.GLOBAL_ACTION_HOME
            "RECENTS" -> AccessibilityService.GLOBAL_ACTION_RECENTS
            "NOTIFICATIONS" -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            "QUICK_SETTINGS" -> AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS
            "POWER_DIALOG" -> AccessibilityService.GLOBAL_ACTION_POWER_DIALOG
            "LOCK_SCREEN" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
                else return fail(ctx, R.string.call_err_api)
            "SCREENSHOT" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT
                else return fail(ctx, R.string.call_err_api)
            else -> AccessibilityService.GLOBAL_ACTION_BACK
        }
        // The label is resolved for both outcomes, so the failure message also names the action.
        return if (svc.performGlobalAction(code))
            ok(ctx, R.string.glob_done, s(ctx, globalLabel(a.mode)))
        else fail(ctx, R.string.glob_err, s(ctx, globalLabel(a.mode)))
    }

    // ---- speech with its own engine + suspension until the speech ends ----
    // TTS engine — to read the language live on every speech
    @Volatile private var tts: TextToSpeech? = null
    /**
     * Set from the engine's init callback; the engine is only stored in tts when init succeeded.
     */
    @Volatile private var ttsReady = false
    /**
     * Last locale applied to the engine; null forces speak() to apply the current one again.
     */
    @Volatile private var ttsLocale: Locale? = null
    /**
     * Serializes engine creation, so concurrent first calls wait for one engine instead of each
     * building their own.
     */
    private val ttsLock = Mutex()
    /**
     * Maps utterance id to a resume callback. The listener removes an entry before invoking it, so
     * each callback runs at most once.
     */
    private val ttsWaiting = ConcurrentHashMap<String, (Boolean) -> Unit>()

    private suspend fun ensureTts(ctx: Context): TextToSpeech? {
        // Fast path without the lock; the check is repeated inside the lock because another caller
        // may have finished init in between.
        tts?.let { if (ttsReady) return it }
        return ttsLock.withLock {
            tts?.let { if (ttsReady) return@withLock it }
            withContext(Dispatchers.Main) {
                // Waits up to 8 seconds for init, and null then makes speak() fail with
                // tts_err_init. If init completes after the timeout, the callback still stores the
                // engine for later calls.
                withTimeoutOrNull(8_000) {
                    suspendCancellableCoroutine<TextToSpeech?> { c ->
                        var eng: TextToSpeech? = null
                        // eng is declared first so the init callback can reach the engine it
                        // belongs to.
                        eng = TextToSpeech(ctx.applicationContext) { status ->
                            ttsReady = status == TextToSpeech.SUCCESS
                            if (ttsReady) {
                                // Clearing the locale makes the next speak() apply the program's
                                // language to the new engine.
                                ttsLocale = null   // force setting the language live from the config
                                eng?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                                    override fun onStart(utteranceId: String?) {}
                                    override fun onDone(utteranceId: String?) {
                                        // Completion resumes the waiting speak() with true;
                                        // onError and onStop resume it with false.
                                        utteranceId?.let { ttsWaiting.remove(it)?.invoke(true) }
                                    }
                                    override fun onError(utteranceId: String?) {
                                        utteranceId?.let { ttsWaiting.remove(it)?.invoke(false) }
                                    }
                                    override fun onStop(utteranceId: String?, interrupted: Boolean) {
                                        utteranceId?.let { ttsWaiting.remove(it)?.invoke(false) }
                                    }
                                })
                                tts = eng
                            } else try { eng?.shutdown() } catch (_: Exception) {}
                            // The isActive check skips the resume after a timeout has already
                            // cancelled the wait.
                            if (c.isActive) c.resume(if (ttsReady) eng else null)
                        }
                    }
                }
            }
        }
    }

    private suspend fun speak(ctx: Context, text: String): ActionOutcome {
        if (text.isBlank()) return fail(ctx, R.string.tts_err_empty)
        val engine = ensureTts(ctx) ?: return fail(ctx, R.string.tts_err_init)
        // Live-apply the program's language to the TTS engine
        val wanted = L10n.ctx(ctx).resources.configuration.locales.get(0)
        // The language is only set when it changed. If setting it throws, ttsLocale is kept, so
        // the next call tries again.
        if (wanted != ttsLocale) {
            try {
                engine.language = wanted
                ttsLocale = wanted
            } catch (e: Exception) { /* keep the language the engine is set to now */ }
        }
        // The nanoTime suffix keeps each id distinct, so callbacks in ttsWaiting cannot collide
        // between calls.
        val utteranceId = "fmd" + System.nanoTime()
        // null on timeout: the speech is then treated as done
        val done = withTimeoutOrNull(60_000) {
            suspendCancellableCoroutine<Boolean> { c ->
                ttsWaiting[utteranceId] = { ok -> if (c.isActive) c.resume(ok) }
                c.invokeOnCancellation { ttsWaiting.remove(utteranceId) }
                val params = Bundle().apply { putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    AudioManager.STREAM_MUSIC) }
                // QUEUE_ADD queues the text after any speech already queued. The speech plays on
                // the music stream.
                if (engine.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceId)
                    != TextToSpeech.SUCCESS) {
                    ttsWaiting.remove(utteranceId)
                    if (c.isActive) c.resume(false)
                }
            }
        }
        // Removing the id again covers the timeout path, where the listener never consumed the
        // entry.
        ttsWaiting.remove(utteranceId)
        // Errors and stops during speech are reported with the same tts_err_init message as a
        // failed init.
        if (done == false) return fail(ctx, R.string.tts_err_init)
        return ok(ctx, R.string.tts_done, text.take(60))
    }

    /** Speech for feedback — errors other than cancellation are swallowed, never passed to the caller. */
    suspend fun announce(ctx: Context, text: String) {
        // CancellationException is rethrown so cancelling the caller still stops the coroutine.
        try { speakOrReader(ctx, text) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }

    /** Parsing a vibration pattern "0,400,200,400": milliseconds, 20 values max. */
    fun parsePattern(text: String): LongArray? {
        // Values may be separated by commas, Arabic commas or spaces. Empty input gives the
        // default [0, 400], one 400 ms pulse.
        val parts = text.split(',', '،', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return longArrayOf(0L, 400L)
        // Any part that parseNumber rejects makes the whole pattern invalid.
        val values = parts.map { KotlinProgram.parseNumber(it)?.toLong() ?: return null }
        // At most 20 values, each between 0 and 5000 ms inclusive; "6000" or 21 values return
        // null.
        if (values.size > 20 || values.any { it < 0 || it > 5000 }) return null
        return longArrayOf(0L) + values.toLongArray()
    }
}
