/*
 * Turns JSON action descriptions into device operations: spoken feedback, accessibility global
 * actions and gestures, audio and ringer changes, torch, notifications, activity launches and
 * shell commands. run posts an ActionsRunnable carrying the JSON to a private HandlerThread, and
 * exec dispatches on the "type" field, reading "param", "mode", "value" and "extra" as arguments.
 * Actions that need the bound ReaderService throw NeedService when rs is null, and runTextCommand
 * turns that, or any other failure, into a spoken message. All spoken output goes through say.
 * Torch state is tracked by a CameraManager callback registered in init and read by torch.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN
import android.accessibilityservice.GestureDescription
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import com.bralavan.screenreader.R.drawable
import com.bralavan.screenreader.R.string
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.interop.Interop
import com.bralavan.screenreader.shizuku.A11yList
import com.bralavan.screenreader.shizuku.Shell
import com.bralavan.screenreader.ui.ActivityList
import com.bralavan.screenreader.ui.MainActivity
import com.bralavan.screenreader.ui.UnlockActivity
import com.bralavan.screenreader.ui.serviceName
import org.json.JSONObject

/**
 * rs may be null, and then only the actions that do not need the service can run. onSay receives
 * spoken text only when rs is null; otherwise it is ignored.
 */
class Actions(private val c: Context, private val rs: ReaderService?, private val onSay: ((String) -> Unit)? = null) {

    /**
     * Signals that an action needs the reader service. runTextCommand catches it and speaks the
     * act_needs_reader string instead of the generic failure.
     */
    class NeedService : RuntimeException()

    /**
     * Every action that reads svc fails with NeedService when no service was given. Inside swipeUp
     * and swipe, though, the exception is swallowed by their try blocks.
     */
    val svc get() = rs ?: throw NeedService()

    /**
     * One background thread runs the work queued by run, runBlock and unlock's delayed swipe, one
     * job at a time and in posting order, so a slow shell command delays every later action.
     */
    private val thread = HandlerThread("fsr-actions").apply { start() }
    private val h = Handler(thread.looper)
    /**
     * Holds the first camera id that reports a flash unit. It stays null when no camera has one or
     * the camera query throws, and torch then speaks a failure.
     */
    private var torchId: String? = null
    /**
     * Mirrors torch callbacks for torchId only. It decides the direction when torch is called with
     * a mode other than ON or OFF.
     */
    private var torchOn = false

    /**
     * Every camera error is swallowed here, so a device without camera access still builds
     * Actions, but with no torch support.
     */
    init {
        try {
            val cm = c.getSystemService(CameraManager::class.java)
            // FLASH_INFO_AVAILABLE may be absent, and comparing with true treats a missing value
            // as no flash.
            torchId = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
            cm.registerTorchCallback(object : CameraManager.TorchCallback() {
                // Callbacks for other camera ids are ignored, so torchOn only follows the torch
                // that torch() controls.
                override fun onTorchModeChanged(id: String, enabled: Boolean) { if (id == torchId) torchOn = enabled }
            }, null)
        } catch (_: Throwable) {}
    }

    /**
     * The Boolean is Handler.post's result. It only says whether the job was queued, not whether
     * the action succeeded, which is reported by speech.
     */
    fun run(json: String): Boolean = h.post(ActionsRunnable(this, json, 0))

    /** Runs the action [json] on the calling thread (the posted part of [run]). */
    fun runTextCommand(json: String) {
        // A successful exec returns early, so nothing is spoken. Only a
        // failure reaches say below, with a "needs reader" message when no service is bound and a
        // generic failure otherwise.
        val msg = try { exec(JSONObject(json)); return }
        catch (_: NeedService) { c.getString(string.act_needs_reader) }
        catch (e: Throwable) { c.getString(string.act_failed) }
        say(msg)
    }

    /** Shows [text] as a toast (SHOW_TOAST, posted to the main thread). */
    fun announceText(text: String) { Toast.makeText(c, text, Toast.LENGTH_LONG).show() }

    /**
     * Runs arbitrary work on the action thread, in order with JSON actions. Any exception is
     * swallowed silently, with no spoken failure.
     */
    fun runBlock(block: () -> Unit) { h.post { try { block() } catch (_: Throwable) {} } }

    /**
     * When a service is present, or no callback exists, text goes to Core.speak with both flags
     * false. Only a serviceless Actions built with onSay hands text to the callback.
     */
    private fun say(s: String) { if (rs != null || onSay == null) Core.speak(s, false, false) else onSay(s) }

    /**
     * Missing keys give empty strings and a value of -1. That is why defaults apply, for example a
     * 300 ms vibration when "value" is absent or not positive.
     */
    private fun exec(obj: JSONObject) {
        // p, mode and extra are shared slots whose meaning depends on type. For SOUND_VOLUME, mode
        // names the stream and extra names the change, and for NOTIF_SHOW, p is the body and extra
        // the title.
        val type = obj.optString("type"); val p = obj.optString("param"); val mode = obj.optString("mode")
        var v = obj.optInt("value", -1); val extra = obj.optString("extra")
        // Branches that need the service either read svc or use rs ?: throw NeedService(), and
        // both end in the needs-reader message. SPEECH_MUTE_TOGGLE and PASS_THROUGH_TOGGLE use
        // rs?. instead and silently do nothing without a service.
        when (type) {

            "CURTAIN_TOGGLE" -> { val s = rs ?: throw NeedService(); s.main.post(ServiceActionRunnable(s, 0)) }
            "SPEECH_MUTE_TOGGLE" -> rs?.toggleSpeech()
            "PASS_THROUGH_TOGGLE" -> rs?.let { s -> s.main.post(ServiceActionRunnable(s, 1)) }
            "FOCUS_PASTE" -> { val s = rs ?: throw NeedService(); say(ClipboardPaste.focused(s)) }
            "CLIP_NEXT" -> { val s = rs ?: throw NeedService(); say(CurtainAndClipboard.clip(s, 1)) }
            "CLIP_PREV" -> { val s = rs ?: throw NeedService(); say(CurtainAndClipboard.clip(s, 2)) }
            "CLIP_PASTE" -> { val s = rs ?: throw NeedService(); say(CurtainAndClipboard.clip(s, 3)) }
            "CLIP_CLEAR" -> { val s = rs ?: throw NeedService(); say(CurtainAndClipboard.clip(s, 4)) }
            "GESTURES_PAUSE" -> { val s = rs ?: throw NeedService(); s.main.post(ServiceActionRunnable(s, 2)) }
            "PERF_LOG_SEND" -> { say(c.getString(string.perf_sending)); PerfLog.sendNow(c) { say(it) } }
            "STALL_LOG_SHARE" -> { if (!StallLog.share(c, StallLog.header(c))) say(c.getString(string.stall_empty)) }
            "READER_FMD_RULE" -> Interop.sendToFmd(c, mode, obj.optLong("value", 0L), p) { r ->
                say(when (r) { 1 -> c.getString(string.rd_fmd_sent, p); 4 -> c.getString(string.rd_fmd_not_found, p); else -> c.getString(string.rd_fmd_no_answer) })
            }
            "READER_OPEN_SETTINGS" -> start(Intent(c, MainActivity::class.java))
            "READER_PITCH_DOWN", "READER_PITCH_UP", "READER_TIME", "READER_STATUS",
            "READER_VOL_UP", "READER_VOL_DOWN", "READER_BATTERY" -> say(StatusAndCursor.reader(c, rs, type))
            "READER_LOCATION" -> SpeakLocation.run(c) { say(it) }
            "READER_SCREEN_SUMMARY" -> { ScreenSummary.run(svc) }
            "READER_AI_DESCRIBE" -> { AiDescriber.run(svc) }
            "READER_AI_TRANSLATE" -> { AiTranslator.run(svc) }
            "EDIT_WORD_PREV", "EDIT_WORD_NEXT", "EDIT_CHAR_PREV", "EDIT_CHAR_NEXT",
            "EDIT_LINE_PREV", "EDIT_LINE_NEXT" -> { StatusAndCursor.cursor(svc, type)?.let { say(it) } }
            "READER_SMART_UP", "READER_SMART_DOWN" -> { SmartSwipe.run(svc, type == "READER_SMART_UP") }
            "ITEM_SPELL" -> { Spell.run(svc) }
            "ITEM_CONTENT" -> { ItemActions.content(svc) }

            "ITEM_ACTION_NEXT" -> { if (!StatusAndCursor.editCursor(svc, 1) && !SliderStep.adjust(svc, 1)) ItemActions.cycle(svc, 1) }
            "ITEM_ACTION_PREV" -> { if (!StatusAndCursor.editCursor(svc, -1) && !SliderStep.adjust(svc, -1)) ItemActions.cycle(svc, -1) }
            "ITEM_ADJUST_UP" -> { ItemActions.adjust(svc, 1) }
            "ITEM_ADJUST_DOWN" -> { ItemActions.adjust(svc, -1) }
            "COPY_APPEND" -> {
                // COPY_APPEND needs the service to find the accessibility-focused node.
                val s = rs ?: throw NeedService()
                val node = try { s.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY) } catch (_: Throwable) { null }
                // The content description is used only when text is null. A node whose text is a
                // non-null empty string yields an empty cs and takes the sound-cue branch.
                val cs = (node?.text ?: node?.contentDescription)?.toString()?.trim().orEmpty()
                // When there is nothing readable, a sound cue plays and the clipboard is left
                // untouched.
                if (cs.isEmpty()) { s.sounds.play(7) } else {
                    // The clipboard read and write run on the service's main handler. A failure
                    // there is spoken from that thread, not caught by runTextCommand.
                    s.main.post {
                        try {
                            val cb = c.getSystemService(ClipboardManager::class.java)
                            // An unreadable or empty clip counts as empty, so the new text is not
                            // prefixed with a newline. For example, clip "a" and focused text "b"
                            // give "a\nb", while an empty clip gives just "b".
                            val cur = try { cb.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(c)?.toString() } catch (_: Throwable) { null }.orEmpty()
                            cb.setPrimaryClip(ClipData.newPlainText("fsr", if (cur.isEmpty()) cs else "$cur\n$cs"))
                            // The confirmation quotes at most 80 characters of the appended text,
                            // however long it is.
                            s.sounds.event(28); say(c.getString(string.copy_appended, cs.take(80)))
                        } catch (e: Throwable) { say(c.getString(string.act_failed)) }
                    }
                }
            }
            "UI_SWIPE" -> { swipe(mode) }
            "UI_GLOBAL" -> { val g = GLOBALS[mode] ?: AccessibilityService.GLOBAL_ACTION_BACK; if (g == AccessibilityService.GLOBAL_ACTION_BACK) rs?.sounds?.event(40); global(g) }
            "UI_BACK" -> { rs?.sounds?.event(40); global(GLOBAL_ACTION_BACK) }
            "UI_HOME" -> { Log.i("FSR-ACT", "action: home screen"); global(GLOBAL_ACTION_HOME) }
            "UI_RECENTS" -> { Log.i("FSR-ACT", "action: recent apps"); global(GLOBAL_ACTION_RECENTS) }
            "UI_NOTIFS" -> global(GLOBAL_ACTION_NOTIFICATIONS)
            "UI_QUICK" -> global(GLOBAL_ACTION_QUICK_SETTINGS)
            "UI_INTERACTION" -> interact(p, mode == "LONG_CLICK")

            "SOUND_VOLUME" -> volume(mode, extra, v)
            "SOUND_RINGER" -> ringer(mode)
            "SOUND_VIBRATE" -> { val ms = if (v > 0) v else 300; if (rs != null) rs.vibrate(ms) else OfflineActions.vibrate(c, ms) }
            "MEDIA_PLAY_PAUSE", "MEDIA_PLAY", "MEDIA_PAUSE", "MEDIA_NEXT", "MEDIA_PREV",
            "MEDIA_FWD10", "MEDIA_BACK10" -> media(type)

            "TOGGLE_FLASHLIGHT" -> torch(mode)
            "SYS_BRIGHTNESS" -> {
                // A level is a percent mapped to 0..255 with integer division: v=50 gives
                // 50*255/100 = 127, and a missing value (-1) is coerced to 0. Manual mode is set
                // first in the same command so the level applies.
                if (mode == "AUTO_ON") shell("settings put system screen_brightness_mode 1")
                else if (mode == "AUTO_OFF") shell("settings put system screen_brightness_mode 0")
                else shell("settings put system screen_brightness_mode 0; settings put system screen_brightness " + (v.coerceIn(0, 100) * 255 / 100))
            }
            "SYS_SETTING" -> {
                // The param is "namespace key", split once on whitespace. An empty extra deletes
                // the key, and otherwise extra is quoted with Shell.q and written as the value.
                val parts = p.trim().split(Regex("\\s+"), limit = 2)
                // Only the system, secure and global namespaces pass; anything else, or a missing
                // key, is spoken as a failure without running a command.
                if (parts.size != 2 || parts[0] !in setOf("system", "secure", "global")) say(c.getString(string.act_failed))
                else shell(if (extra.isEmpty()) "settings delete ${parts[0]} ${parts[1]}" else "settings put ${parts[0]} ${parts[1]} ${Shell.q(extra)}")
            }
            "SYS_UNLOCK" -> unlock()
            "SYS_LOCK" -> if (rs?.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN) != true) shell("input keyevent 223")
            "SYS_SCREEN_OFF" -> shell("input keyevent 223")
            "SYS_SCREENSHOT" -> { rs?.sounds?.event(84); global(GLOBAL_ACTION_TAKE_SCREENSHOT) }
            "SYS_SHELL" -> shell(p, showOut = true)
            "SPEECH_MODE_TOGGLE" -> speechMode()
            "FMD_LIVE_TOGGLE" -> {
                // Lightning.toggle with the service is tried first. Interop.toggleLive runs only
                // when there is no service or that call does not return true. In the reply
                // mapping, rc -2 and 2 both mean an old build and -1 means none installed, and a
                // non-blank name is spoken in preference to the rc 1 "sent" text.
                if (rs?.let { Lightning.toggle(it, true, Interop.fmd(c).any { fmd -> fmd.max }) } != true) Interop.toggleLive(c) { rc, name ->
                    say(when { rc == -2 -> c.getString(string.live_old_max); rc == -1 -> c.getString(string.live_no_max); rc == 2 -> c.getString(string.live_old_max); !name.isNullOrBlank() -> name; rc == 1 -> c.getString(string.live_sent); else -> c.getString(string.live_failed) })
                }
            }
            "FMD_CHAT_TOGGLE" -> {
                // Follows the same order as FMD_LIVE_TOGGLE, with false as Lightning's flag and
                // Interop.toggleChat as the fallback.
                if (rs?.let { Lightning.toggle(it, false, Interop.fmd(c).any { fmd -> fmd.max }) } != true) Interop.toggleChat(c) { rc, name ->
                    val msg = when { rc == -2 -> c.getString(string.chat_old_max); rc == -1 -> c.getString(string.live_no_max); rc == 2 -> c.getString(string.chat_old_max); !name.isNullOrBlank() -> name; rc == 1 -> ""; else -> c.getString(string.live_failed) }
                    // rc 1 without a name maps to an empty string, so a successful chat toggle
                    // stays silent.
                    if (msg.isNotBlank()) say(msg)
                }
            }
            "SYS_HOTSPOT" -> toggle(mode, string.fsrx_a_sys_hotspot, { hotspotOn() }) { on ->
                if (on) {
                    // Blank fields fall back to the defaults. Only the WPA2 command is run, so a
                    // rejected password is reported as a failure.
                    val ssid = p.ifBlank { DEFAULT_SSID }; val pass = extra.ifBlank { DEFAULT_PASS }
                    // Both SSID and passphrase pass through Shell.q, so spaces or shell characters
                    // in them stay one argument each.
                    listOf("cmd wifi start-softap ${Shell.q(ssid)} wpa2 ${Shell.q(pass)}")
                } else listOf("cmd wifi stop-softap")
            }
            "SYS_DND" -> toggle(mode, string.fsrx_a_sys_dnd, { c.getSystemService(NotificationManager::class.java).currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL }) { on ->
                if (on) listOf("cmd notification set_dnd priority", "cmd notification set_dnd on") else listOf("cmd notification set_dnd off")
            }
            "SYS_FORCE_STOP" -> if (p.isNotBlank()) shell("am force-stop ${Shell.q(p)}")
            "SYS_A11Y_SERVICE" -> a11yService(p, mode)

            "NOTIF_SHOW" -> notify(p, extra)
            "CALL_ANSWER" -> shell("input keyevent 5")
            "CALL_REJECT", "CALL_END" -> shell("input keyevent 6")
            "DIAL_NUMBER" -> start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(p))))

            "SHOW_TOAST" -> Handler(Looper.getMainLooper()).post(ActionsRunnable(this, p, 2))
            "OPEN_APP" -> c.packageManager.getLaunchIntentForPackage(p)?.let { start(it) } ?: say(c.getString(string.fsrx_act_app_missing))
            "LAUNCH_ACTIVITY" -> launchActivity(p)
            "CUSTOM_INTENT" -> try { start(Intent.parseUri(p, Intent.URI_INTENT_SCHEME)) } catch (_: Throwable) { say(c.getString(string.act_failed)) }

            "YT_PLAY" -> { say(YouTube.play(svc, p) { i -> start(i) }) }

            "NET_WIFI" -> toggle(mode, string.fsrx_a_net_wifi, { c.getSystemService(WifiManager::class.java).isWifiEnabled }) { on -> listOf("svc wifi ${if (on) "enable" else "disable"}") }
            "NET_LOCATION" -> toggle(mode, string.fsrx_a_net_location, { if (Build.VERSION.SDK_INT >= 28) c.getSystemService(LocationManager::class.java).isLocationEnabled else Settings.Secure.getInt(c.contentResolver, Settings.Secure.LOCATION_MODE, 0) != Settings.Secure.LOCATION_MODE_OFF }) { on ->
                listOf(if (Build.VERSION.SDK_INT >= 31) "cmd location set-location-enabled $on" else "settings put secure location_mode ${if (on) 3 else 0}")
            }
            "SYS_BLUETOOTH" -> toggle(mode, string.fsrx_a_sys_bluetooth, { c.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true }) { on -> listOf("cmd bluetooth_manager ${if (on) "enable" else "disable"}", "svc bluetooth ${if (on) "enable" else "disable"}") }
            "NET_AIRPLANE" -> toggle(mode, string.fsrx_a_net_airplane, { Settings.Global.getInt(c.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1 }) { on -> listOf("cmd connectivity airplane-mode ${if (on) "enable" else "disable"}") }
            "SYS_MOBILE_DATA" -> toggle(mode, string.fsrx_a_sys_mobile_data, { Settings.Global.getInt(c.contentResolver, "mobile_data", 0) == 1 }) { on -> listOf("svc data ${if (on) "enable" else "disable"}", "cmd phone data ${if (on) "enable" else "disable"}") }
            "NET_NFC" -> toggle(mode, string.fsrx_a_net_nfc, { NfcAdapter.getDefaultAdapter(c)?.isEnabled == true }) { on -> listOf("svc nfc ${if (on) "enable" else "disable"}") }
            else -> {
                // An unknown type without a service reports needs-reader rather than a plain
                // failure.
                if (rs == null) throw NeedService()
                say(c.getString(string.act_failed))
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because c need not be an Activity. Any launch failure,
     * including a bad intent, is spoken rather than thrown.
     */
    private fun start(i: Intent) {
        try { c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) { say(c.getString(string.act_failed)) }
    }

    /**
     * The spec is split by ActivityList.split into package and class, and null means the spec is
     * malformed. A direct start is tried first. SecurityException falls through to the shell
     * attempt, a missing activity speaks app-missing, and any other error speaks a failure.
     */
    fun launchActivity(spec: String) {
        val parts = ActivityList.split(spec)
        if (parts == null) { say(c.getString(string.act_failed)); return }
        val pkg = parts.first; val cls = parts.second
        try {
            c.startActivity(Intent().setComponent(ComponentName(pkg, cls))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: SecurityException) {}
        catch (_: ActivityNotFoundException) {
            say(c.getString(string.fsrx_act_app_missing)); return
        } catch (_: Throwable) { say(c.getString(string.act_failed)); return }

        // The shell fallback runs only when Shell.problem reports no problem. am start can exit
        // successfully while printing an error, so the output is also checked for "Error".
        if (Shell.problem(c) == null) {
            val r = Shell.exec(c, "am start -n ${Shell.q("$pkg/$cls")}")
            if (r?.ok == true && !r.out.orEmpty().contains("Error")) return
        }
        // Reached when the shell is unavailable or the am start fallback did not succeed.
        say(c.getString(string.fsrx_act_not_exported))
    }

    /**
     * Takes the first node whose text matches label, then climbs to a clickable ancestor, or a
     * long-clickable one for long presses, since a label often sits inside a clickable row.
     */
    private fun interact(label: String, long: Boolean) {
        val root = svc.activeRoot()
        if (root == null) { say(c.getString(string.act_failed)); return }
        var n = try { root.findAccessibilityNodeInfosByText(label).firstOrNull() } catch (_: Throwable) { null }
        var hop = 0
        // The climb stops after 6 parents. For example, a label two levels below a clickable row
        // is clicked at hop 2, and a node with no such ancestor within 6 levels gives up.
        while (n != null && (if (long) !n.isLongClickable else !n.isClickable) && hop < 6) { n = n.parent; hop++ }
        val ok = n != null && n.performAction(if (long) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK)
        // Both cases, no matching node and a refused action, speak the same not-found message with
        // the label.
        if (!ok) say(c.getString(string.act_not_found, label))
    }

    /**
     * With a service, only performGlobalAction is tried, and a false result is spoken as a
     * failure. Without one, OfflineActions.globalKey maps the action to a key code for the shell,
     * and a null result means there is no offline equivalent.
     */
    private fun global(action: Int) {
        if (rs != null) {
            if (!rs.performGlobalAction(action)) say(c.getString(string.act_failed))
            return
        }
        val code = OfflineActions.globalKey(action) ?: throw NeedService()
        shell("input keyevent $code")
    }

    /**
     * Draws one straight 300 ms stroke across the middle of the screen. On 1080x2400, UP goes from
     * (540,1800) to (540,600). Any direction other than UP, DOWN or LEFT swipes right.
     */
    private fun swipe(dir: String) {
        val m = c.resources.displayMetrics; val w = m.widthPixels.toFloat(); val h = m.heightPixels.toFloat()
        val path = Path().apply {
            when (dir) {
                "UP" -> { moveTo(w / 2, h * 0.75f); lineTo(w / 2, h * 0.25f) }
                "DOWN" -> { moveTo(w / 2, h * 0.25f); lineTo(w / 2, h * 0.75f) }
                "LEFT" -> { moveTo(w * 0.8f, h / 2); lineTo(w * 0.2f, h / 2) }
                else -> { moveTo(w * 0.2f, h / 2); lineTo(w * 0.8f, h / 2) }
            }
        }
        // The gesture is dispatched on the service's main handler. Failures, including a missing
        // service, are dropped without speech.
        svc.main.post { try { svc.dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, 300)).build(), null, null) } catch (_: Throwable) {} }
    }

    /**
     * exec passes mode as streamName and extra as vmode. An unknown stream name falls back to
     * STREAM_MUSIC. The UP and DOWN sound cues use ReaderService.instance, not rs.
     */
    private fun volume(streamName: String, vmode: String, v: Int) {
        val am = c.getSystemService(AudioManager::class.java)
        val s = STREAMS[streamName] ?: AudioManager.STREAM_MUSIC
        try {
            when (vmode) {
                "UP" -> { am.adjustStreamVolume(s, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); ReaderService.instance?.sounds?.event(72) }
                "DOWN" -> { am.adjustStreamVolume(s, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); ReaderService.instance?.sounds?.event(73) }
                "MUTE" -> am.adjustStreamVolume(s, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
                else -> {
                    // The value is a percent of the stream maximum, rounded half up. With max 15
                    // and v=50, (750+50)/100 = 8. A missing value (-1) is coerced to 0, which
                    // silences the stream.
                    val target = (am.getStreamMaxVolume(s) * v.coerceIn(0, 100) + 50) / 100
                    am.setStreamVolume(s, target, AudioManager.FLAG_SHOW_UI)
                }
            }
        } catch (_: Throwable) { say(c.getString(string.act_failed)) }
    }

    /**
     * Any mode other than SILENT or VIBRATE selects normal. If the framework setter throws, the
     * same mode is sent through the audio shell command instead.
     */
    private fun ringer(m: String) {
        val am = c.getSystemService(AudioManager::class.java)
        val target = when (m) { "SILENT" -> AudioManager.RINGER_MODE_SILENT; "VIBRATE" -> AudioManager.RINGER_MODE_VIBRATE; else -> AudioManager.RINGER_MODE_NORMAL }
        try { am.ringerMode = target }
        catch (_: Throwable) { shell("cmd audio set-ringer-mode ${when (target) { AudioManager.RINGER_MODE_SILENT -> "SILENT"; AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"; else -> "NORMAL" }}") }
    }

    /**
     * MediaKeys.tap through the service is tried only when MediaKeys.send fails and a service
     * exists. Play-pause and any unlisted media type get the generic toggle message.
     */
    private fun media(type: String) {
        val done = MediaKeys.send(c, type) || (rs != null && MediaKeys.tap(rs, type))
        if (!done) say(c.getString(string.media_none))
        else say(c.getString(when (type) {
            "MEDIA_NEXT" -> string.media_next_done; "MEDIA_PREV" -> string.media_prev_done
            "MEDIA_PLAY" -> string.media_play_done; "MEDIA_PAUSE" -> string.media_pause_done
            "MEDIA_FWD10" -> string.media_fwd_done; "MEDIA_BACK10" -> string.media_back_done
            else -> string.media_toggle_done
        }))
    }

    /**
     * Flips the service's speech mute. When muting, current speech is stopped before muted is set,
     * so the utterance in progress is cut off at once. The sound cue marks the new state.
     */
    private fun speechMode() {
        val speech = svc.speech
        val mute = !speech.muted
        if (mute) { speech.stopNow(); speech.muted = true }
        else { speech.muted = false }
        svc.sounds.play(if (mute) 88 else 89, true)
    }

    /**
     * ON and OFF are explicit, and any other mode inverts torchOn, the last state reported by the
     * callback.
     */
    private fun torch(m: String) {
        val id = torchId; if (id == null) { say(c.getString(string.act_failed)); return }
        val target = when (m) { "ON" -> true; "OFF" -> false; else -> !torchOn }
        try { c.getSystemService(CameraManager::class.java).setTorchMode(id, target)
            say(c.getString(if (target) string.act_state_on else string.act_state_off, c.getString(string.fsrx_a_flashlight)))
        } catch (_: Throwable) { say(c.getString(string.act_failed)) }
    }

    /**
     * A failing current() reads as off, so a plain toggle then turns the feature on. The target is
     * true for "ON", false for "OFF", and otherwise the inverse of now. A null result from
     * Shell.first speaks Shell.problem's reason, or a no-response message when it gives none.
     */
    private fun toggle(m: String, labelRes: Int, current: () -> Boolean, cmds: (Boolean) -> List<String>) {
        val now = try { current() } catch (_: Throwable) { false }
        val target = m == "ON" || (m != "OFF" && !now)
        val r = Shell.first(c, cmds(target))
        if (r == null) say(c.getString(Shell.problem(c) ?: string.fsrx_shz_no_response))
        else if (r.ok) say(c.getString(if (target) string.act_state_on else string.act_state_off, c.getString(labelRes)))
        else say(c.getString(string.act_failed))
    }

    /**
     * Reads the secure enabled-services list, lets A11yList.edit compute the change with this
     * app's own component as hostId, then writes the result back. ON and OFF give an explicit
     * target, and any other mode passes null.
     */
    private fun a11yService(id: String, m: String) {
        if (id.isBlank()) { say(c.getString(string.act_failed)); return }
        // This local svc is a display name for the spoken result and shadows the service property
        // inside this method.
        val svc = serviceName(c, id)
        val cur = Shell.exec(c, "settings get secure enabled_accessibility_services")
        if (cur == null) { say(c.getString(Shell.problem(c) ?: string.fsrx_shz_no_response)); return }
        if (!cur.ok) { say(c.getString(string.act_failed)); return }
        val hostId = ComponentName(c, ReaderService.hostClass).flattenToString()
        val target = when (m) { "ON" -> true; "OFF" -> false; else -> null }
        when (val edit = A11yList.edit(cur.out, id, target, hostId)) {
            is A11yList.Edit.Refused -> say(if (edit.reason == A11yList.Reason.PROTECTED) c.getString(string.a11y_own_protected) else c.getString(string.act_failed))
            is A11yList.Edit.Ok -> {
                // An unchanged list skips the write but still speaks the resulting state.
                if (edit.changed) {
                    // An empty new list deletes the setting rather than storing an empty string.
                    val set = Shell.exec(c,
                        if (edit.newValue.isEmpty()) "settings delete secure enabled_accessibility_services"
                        else "settings put secure enabled_accessibility_services ${Shell.q(edit.newValue)}")
                    if (set == null || !set.ok) { say(c.getString(string.act_failed)); return }
                    // The result of setting accessibility_enabled is not checked, and only the
                    // list write decides success.
                    if (edit.enabledAfter) Shell.exec(c, "settings put secure accessibility_enabled 1")
                    // Reading the list back confirms the change took effect. An unreadable
                    // read-back (null) is not treated as a failure.
                    val verify = Shell.exec(c, "settings get secure enabled_accessibility_services")?.out?.let { A11yList.parse(it) }
                    if (verify != null && A11yList.contains(verify, id) != edit.enabledAfter) { say(c.getString(string.act_failed)); return }
                }
                say(c.getString(if (edit.enabledAfter) string.act_state_on else string.act_state_off, svc))
            }
            else -> {}
        }
    }

    /**
     * The state is read by reflection on isWifiApEnabled. Any failure, such as a missing method,
     * reads as off, so a toggle then tries to start the hotspot.
     */
    private fun hotspotOn(): Boolean = try {
        val wm = c.applicationContext.getSystemService(WifiManager::class.java)
        wm.javaClass.getMethod("isWifiApEnabled").invoke(wm) as Boolean
    } catch (_: Throwable) { false }

    /**
     * A null result means the shell could not run. A non-ok result is a generic failure. Output is
     * spoken only for showOut and only when non-blank, cut to 600 characters.
     */
    private fun shell(cmd: String, showOut: Boolean = false) {
        val r = Shell.exec(c, cmd)
        if (r == null) say(c.getString(Shell.problem(c) ?: string.fsrx_shz_no_response))
        else if (!r.ok) say(c.getString(string.act_failed))
        else if (showOut && !r.out.orEmpty().isBlank()) say(r.out.orEmpty().take(600))
    }

    /**
     * On API 33 and up, a disabled notification permission is reported by speech instead of
     * posting. The channel is created before every post, and a blank title falls back to the app
     * name.
     */
    private fun notify(text: String, title: String) {
        try {
            val nm = c.getSystemService(NotificationManager::class.java)
            // Checking areNotificationsEnabled first gives a specific spoken reason instead of a
            // silent no-op.
            if (Build.VERSION.SDK_INT >= 33 && !nm.areNotificationsEnabled()) { say(c.getString(string.act_notif_perm)); return }
            nm.createNotificationChannel(NotificationChannel(CHANNEL, c.getString(string.notif_channel),
                NotificationManager.IMPORTANCE_DEFAULT))
            // The fixed NOTIF_ID means each new notification replaces the previous one.
            nm.notify(NOTIF_ID, Notification.Builder(c, CHANNEL).setSmallIcon(drawable.ic_notification)
                .setContentTitle(if (title.isBlank()) c.getString(string.fsrx_app_name) else title)
                .setContentText(text).setAutoCancel(true).build())
        } catch (_: Throwable) { say(c.getString(string.act_failed)) }
    }

    /**
     * When locked, the state is spoken and UnlockActivity is started. After 900 ms on the action
     * thread, swipeUp runs only if the screen is still locked and has no secure lock. A missing
     * KeyguardManager counts as already unlocked.
     */
    private fun unlock() {
        val km = c.getSystemService(KeyguardManager::class.java)
        if (km?.isKeyguardLocked == true) {

            say(c.getString(if (km.isDeviceSecure) string.unlock_secure else string.unlock_doing))
            try { start(Intent(c, UnlockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)) } catch (_: Throwable) {}
            // The condition is checked again after the delay, so a swipe is skipped if
            // UnlockActivity already dismissed the keyguard.
            h.postDelayed({ if (km.isKeyguardLocked && !km.isDeviceSecure) swipeUp() }, 900L)
        } else say(c.getString(string.unlock_already))
    }

    /**
     * Strokes from 90% to 30% of the height at mid-width in 250 ms. It dispatches on the calling
     * thread, unlike swipe, and does nothing when no service exists, because NeedService is
     * caught.
     */
    fun swipeUp() {
        val m = c.resources.displayMetrics
        val p = Path().apply { moveTo(m.widthPixels / 2f, m.heightPixels * 0.9f); lineTo(m.widthPixels / 2f, m.heightPixels * 0.3f) }
        try { svc.dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(p, 0, 250)).build(), null, null) } catch (_: Throwable) {}
    }

    companion object {
        /**
         * CHANNEL is the channel id notify creates, and NOTIF_ID is the fixed id every
         * notification reuses.
         */
        private const val CHANNEL = "fsr_actions"; private const val NOTIF_ID = 8
        /**
         * These defaults are used only when the hotspot action's param or extra is blank.
         */
        private const val DEFAULT_SSID = "BrightOwl"; private const val DEFAULT_PASS = "brightowl"
        /**
         * Maps UI_GLOBAL mode names to global actions. An unknown name falls back to BACK, which
         * also plays the back sound cue.
         */
        val GLOBALS = mapOf(
            "BACK" to GLOBAL_ACTION_BACK, "HOME" to GLOBAL_ACTION_HOME, "RECENTS" to GLOBAL_ACTION_RECENTS,
            "NOTIFICATIONS" to GLOBAL_ACTION_NOTIFICATIONS, "QUICK_SETTINGS" to GLOBAL_ACTION_QUICK_SETTINGS,
            "POWER_DIALOG" to GLOBAL_ACTION_POWER_DIALOG, "LOCK_SCREEN" to GLOBAL_ACTION_LOCK_SCREEN,
            "SCREENSHOT" to GLOBAL_ACTION_TAKE_SCREENSHOT, "SPLIT_SCREEN" to GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN,
        )
        /**
         * Maps SOUND_VOLUME stream names to audio streams. An unknown name falls back to
         * STREAM_MUSIC in volume.
         */
        val STREAMS = mapOf("MEDIA" to AudioManager.STREAM_MUSIC, "RING" to AudioManager.STREAM_RING,
            "ALARM" to AudioManager.STREAM_ALARM, "NOTIFICATION" to AudioManager.STREAM_NOTIFICATION,
            "CALL" to AudioManager.STREAM_VOICE_CALL, "ACCESSIBILITY" to 10)
    }
}
