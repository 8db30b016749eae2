/*
 * Carries out privileged automation actions described by a GestureAction and turns each one into
 * an ActionOutcome that holds a localized message and, for some actions, named variables.
 * Shell-backed actions build a command string, pass it to ShizukuShell.exec, and map the result's
 * ok flag and output into the outcome. Notification actions first confirm that
 * FmdNotificationListener is running, then work on its list of active notifications. Call
 * answering and SMS use platform managers after a runtime permission check. run moves the work to
 * Dispatchers.IO before handing it to runAction, and ok, fail and str send every message through
 * L10n.
 */
package com.privarix.app.system

import android.app.Notification
import android.app.RemoteInput
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.telephony.SmsManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.TriggerMatcher
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.L10n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared implementation of the "full-control" actions: shell commands, settings, connectivity,
 * ringer mode, app freezing, screenshots, notification read/dismiss/reply, answering calls and
 * sending SMS.
 *
 * All paths that need a shell go through [ShizukuShell.exec].
 *
 * Parameter/return conventions:
 *   • Action functions take the [GestureAction] (its `param`/`target`/`extra`/`mode` fields),
 *     use the Android [Context] for app/service access, and (where needed) the [RunContext] for
 *     the capability switches. They return a [ActionOutcome].
 */
object MaxActions {

    /** Packages we never alter. */
    private val PROTECTED = setOf(
        "android", "com.android.systemui", "moe.shizuku.privileged.api",
        "com.android.settings", "com.android.phone"
    )

    /** Allowed form of a settings key (get/put/delete). */
    private val SETTING_KEY = Regex("^[A-Za-z0-9_.:-]{1,80}$")
    /**
     * setting accepts an action's mode only when it is one of these names; otherwise it falls back
     * to "system".
     */
    val NAMESPACES = listOf("system", "secure", "global")

    /**
     * Runs one full-control action off the main thread; null when the type is not one of them
     * (see [runAction]).
     */
    suspend fun run(context: Context, action: GestureAction, runContext: RunContext): ActionOutcome? =
        withContext(Dispatchers.IO) { runAction(action, context, runContext) }

    // ── shell (user-provided commands, needs allowShell) ───────────────
    internal suspend fun shell(context: Context, action: GestureAction, runContext: RunContext): ActionOutcome {
        // The capability switch is checked first, so a disabled switch fails even when the command
        // is empty.
        if (!runContext.options.allowShell) return fail(context, R.string.shell_not_allowed)
        val cmd = action.param.trim()
        if (cmd.isEmpty()) return fail(context, R.string.shell_empty)
        // A missing timeout defaults to 15 s, and any value is clamped to 1–60 s. For example, 500
        // becomes 1000 and 90000 becomes 60000.
        val t = (action.timeoutMs ?: 15_000L).coerceIn(1_000L, 60_000L).toInt()
        val r = ShizukuShell.exec(context, cmd, t)
        // Output is capped at SHELL_MAX_OUT characters before it is stored as a variable, while
        // the message shows only the first 200.
        val out = r.out.take(SHELL_MAX_OUT).trimEnd()
        // extra names the output variable, so " result " yields a "result" entry holding out. A
        // blank extra yields no variables, and the variable is set even when the command fails.
        val vars = (action.extra ?: "").trim()
            .takeIf { it.isNotEmpty() }?.let { mapOf(it to out) } ?: emptyMap()
        return ActionOutcome(
            r.ok,
            context.str(if (r.ok) R.string.shell_done else R.string.shell_failed, r.code, out.take(200)),
            vars
        )
    }

    // ── structured settings ────────────────────────────────────────────
    internal suspend fun setting(context: Context, action: GestureAction): ActionOutcome {
        // A null or unknown mode falls back to the system namespace.
        val ns = action.mode?.takeIf { it in NAMESPACES } ?: "system"
        val key = action.param.trim()
        // The key goes into the command unquoted, so only 1–80 letters, digits, underscores, dots,
        // colons and hyphens are accepted.
        if (!SETTING_KEY.matches(key)) return fail(context, R.string.setting_bad_key)
        val value = action.extra ?: ""
        // An empty extra deletes the key. A whitespace-only value is not empty, so it is written,
        // quoted by ShizukuShell.q.
        val cmd = if (value.isEmpty()) {
            "settings delete $ns $key"
        } else {
            "settings put $ns $key ${ShizukuShell.q(value)}"
        }
        val r = ShizukuShell.exec(context, cmd)
        return if (r.ok) ok(context, R.string.setting_done, "$ns/$key", value)
        else fail(context, R.string.sys_err_cmd, cmd, r.out.take(200))
    }

    // ── freeze apps ────────────────────────────────────────────────────
    internal suspend fun freeze(context: Context, action: GestureAction): ActionOutcome {
        val pkg = action.param.trim()
        // The app counts as enabled when its state is DEFAULT or ENABLED. An exception, such as
        // the one thrown for an unknown package, is reported as a missing app.
        val current = try {
            context.packageManager.getApplicationEnabledSetting(pkg) in
                listOf(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        } catch (_: Exception) {
            return fail(context, R.string.act_app_missing, pkg)
        }
        // Any other mode toggles: an enabled app gets frozen, a disabled one unfrozen.
        val freeze = when (action.mode) {
            "FREEZE" -> true
            "UNFREEZE" -> false
            else -> current
        }
        // pkgCmd performs the empty and protected-package checks and runs the command, returning
        // null on success; freezing disables the app for user 0.
        val failed = pkgCmd(context, pkg) { p -> if (freeze) "pm disable-user --user 0 $p" else "pm enable $p" }
        if (failed != null) return failed
        return ok(
            context,
            if (freeze) R.string.sys_frozen else R.string.sys_unfrozen,
            action.displayLabel.ifBlank { pkg }
        )
    }

    // ── screenshot ─────────────────────────────────────────────────────
    internal suspend fun screenshot(context: Context): ActionOutcome {
        // Locale.US keeps the digits ASCII, and second resolution yields one file name per second.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fmdDir = "/sdcard/Pictures/BralaVanDroid"
        val path = "$fmdDir/fmd_$stamp.png"
        // The && makes screencap run only after the folder has been created; the capture gets a 15
        // s timeout.
        val r = ShizukuShell.exec(context, "mkdir -p $fmdDir && screencap -p $path", 15_000)
        if (r.ok) {
            try {
                // The media scan only makes the file visible to media apps. Its failure is ignored
                // and does not change the outcome.
                android.media.MediaScannerConnection.scanFile(
                    context, arrayOf(path), arrayOf("image/png"), null
                )
            } catch (_: Exception) { /* best effort */ }
        }
        // The saved path is exposed as the last_screenshot variable for later actions.
        return if (r.ok) {
            ActionOutcome(
                true,
                context.str(R.string.sys_screenshot_saved, path),
                mapOf("last_screenshot" to path)
            )
        } else {
            fail(context, R.string.sys_err_cmd, "screencap", r.out.take(200))
        }
    }

    // ── notifications (via NotificationListenerService) ────────────────
    internal fun notifDismiss(context: Context, action: GestureAction): ActionOutcome {
        // Every notification action fails with notif_listener_off while the listener service is
        // not running.
        needListener(context)?.let { return it }
        // extra is an optional text filter, matched against title and text by TriggerMatcher
        // through a TriggerConfig that carries only that text.
        val filter = action.extra?.trim() ?: ""
        var n = 0
        // Only clearable notifications are cancelled. n counts the cancel calls, so zero matches
        // still returns success with a count of 0.
        matching(action).filter { it.isClearable }.filter { sbn ->
            if (filter.isEmpty()) true
            else { val f = FmdNotificationListener.fields(sbn);
                TriggerMatcher.textMatches(TriggerConfig(text = filter), f.title, f.text) }
        }.forEach { sbn -> FmdNotificationListener.cancel(sbn.key); n++ }
        return ok(context, R.string.notif_dismissed, n)
    }

    internal fun notifRead(context: Context, action: GestureAction, runContext: RunContext): ActionOutcome {
        needListener(context)?.let { return it }
        val filter = action.extra?.trim() ?: ""
        // matching sorts the list newest first, so the most recent notification that passes the
        // filter is read.
        val sbn = matching(action).firstOrNull { sbn ->
            if (filter.isEmpty()) true
            else { val f = FmdNotificationListener.fields(sbn);
                TriggerMatcher.textMatches(TriggerConfig(text = filter), f.title, f.text) }
        } ?: return fail(context, R.string.notif_none_found)
        val f = FmdNotificationListener.fields(sbn)
        // target sets the variable prefix. The default yields notif_app, notif_title and
        // notif_text, while "msg" yields msg_app, msg_title and msg_text.
        val prefix = (action.target ?: "").trim().ifEmpty { "notif" }
        return ActionOutcome(
            true,
            context.str(R.string.notif_read_done, f.title.take(60)),
            mapOf("${prefix}_app" to f.app, "${prefix}_title" to f.title, "${prefix}_text" to f.text)
        )
    }

    internal fun notifReply(context: Context, action: GestureAction, runContext: RunContext): ActionOutcome {
        // The auto-reply switch is checked before the listener, so a disabled switch fails even
        // when the listener is off.
        if (!runContext.options.allowAutoReply) return fail(context, R.string.reply_not_allowed)
        needListener(context)?.let { return it }
        val text = action.extra ?: ""
        if (text.isBlank()) return fail(context, R.string.reply_empty)

        // The notification that fired the trigger, identified by its key in runContext.trigger, is
        // preferred when it is a candidate with an inline-reply action. Otherwise the newest
        // candidate with such an action is used.
        val triggerKey = runContext.trigger["key"] as String?
        val candidates = matching(action)
        var target = candidates.firstOrNull { it.key == triggerKey && replyAction(it) != null }
        if (target == null) target = candidates.firstOrNull { replyAction(it) != null }
        val resolved = target ?: return fail(context, R.string.reply_no_target)

        // The !! holds because both selections above required replyAction to be non-null.
        val replyAction = replyAction(resolved)!!
        val remoteInputs = replyAction.remoteInputs ?: return fail(context, R.string.reply_no_target)
        val intent = Intent()
        val bundle = Bundle()
        // The same text is placed under every remote input's result key. addResultsToIntent then
        // attaches the bundle to the fill-in intent that the action's PendingIntent receives.
        remoteInputs.forEach { bundle.putCharSequence(it.resultKey, text) }
        RemoteInput.addResultsToIntent(remoteInputs, intent, bundle)
        replyAction.actionIntent.send(context, 0, intent)
        return ok(context, R.string.reply_sent, FmdNotificationListener.fields(resolved).title.take(40))
    }

    // ── call ───────────────────────────────────────────────────────────
    internal fun answer(context: Context): ActionOutcome {
        // ANSWER_PHONE_CALLS is checked at runtime, and a missing grant fails before
        // TelecomManager is touched.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ANSWER_PHONE_CALLS)
            != PackageManager.PERMISSION_GRANTED) return fail(context, R.string.call_err_perm)
        val tm = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        tm.acceptRingingCall()
        return ok(context, R.string.call_answered)
    }

    // ── sms (direct) ───────────────────────────────────────────────────
    internal fun sms(context: Context, action: GestureAction): ActionOutcome {
        // param holds the phone number and extra the message body; both are validated before the
        // permission check.
        val to  = action.param.trim()
        val body = action.extra ?: ""
        if (to.isEmpty()) return fail(context, R.string.act_no_number)
        if (body.isBlank()) return fail(context, R.string.sms_empty)
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED) return fail(context, R.string.sms_no_perm)
        // From API 31 the SmsManager comes from the system service; older versions use the
        // deprecated getDefault.
        val sm = if (android.os.Build.VERSION.SDK_INT >= 31) context.getSystemService(SmsManager::class.java)!!
        else @Suppress("DEPRECATION") SmsManager.getDefault()
        // divideMessage splits the body into segments, and more than 10 segments fails before
        // anything is sent.
        val parts = sm.divideMessage(body)
        if (parts.size > 10) return fail(context, R.string.sms_too_long)
        // No sent or delivery intents are passed, so success here only means the message was
        // handed to SmsManager.
        sm.sendMultipartTextMessage(to, null, parts, null, null)
        return ok(context, R.string.sms_sent, action.displayLabel.ifBlank { to })
    }

    // ── plumbing ───────────────────────────────────────────────────────
    internal suspend fun pkgCmd(context: Context, packageName: String, cmd: (String) -> String): ActionOutcome? {
        // Returns null when the command succeeded and a failure outcome otherwise. cmd builds the
        // command from the trimmed package name.
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return fail(context, R.string.act_no_app_selected)
        // Refuses this app's own package and every entry in PROTECTED.
        if (pkg == context.packageName || pkg in PROTECTED) return fail(context, R.string.sys_pkg_protected, pkg)
        val full = cmd(pkg)
        val r = ShizukuShell.exec(context, full)
        return if (r.ok) null else fail(context, R.string.sys_err_cmd, cmd(pkg), r.out.take(200))
    }

    /** Shared bool-toggle: ON/OFF are absolute; any other mode flips the state reported by [query]. */
    internal suspend fun toggle(
        context: Context, mode: String?, name: String,
        query: () -> Boolean?,
        cmd: (Boolean) -> String
    ): ActionOutcome {
        // An exception from query is treated the same as an unknown state.
        val cur = try { query() } catch (_: Exception) { null }
        // With mode null and query returning true, the target is false. If query returns null,
        // only an explicit ON or OFF can proceed.
        val target = when (mode) { "ON" -> true; "OFF" -> false; else -> cur?.let { !it } ?: return fail(context, R.string.sys_err_state_unknown) }
        val full = cmd(target)
        val r = ShizukuShell.exec(context, full)
        if (!r.ok) return fail(context, R.string.sys_err_cmd, cmd(target), r.out.take(200))
        // Reports the setting name together with the localized on or off state it was set to.
        return ok(context, R.string.net_set, name, context.str(
            if (target) R.string.sys_state_on else R.string.sys_state_off
        ))
    }

    /** Runs a fixed shell command and reports [okRes] on success. */
    internal suspend fun shellOk(context: Context, cmd: String, @StringRes okRes: Int): ActionOutcome {
        // Runs with ShizukuShell.exec's default timeout, as setting and pkgCmd also do.
        val r = ShizukuShell.exec(context, cmd)
        return if (r.ok) ok(context, okRes)
        else fail(context, R.string.sys_err_cmd, cmd, r.out.take(200))
    }

    /**
     * ok and fail wrap a localized message in an ActionOutcome that carries no variables.
     */
    internal fun ok(context: Context, @StringRes resId: Int, vararg args: Any?)
        = ActionOutcome(true, context.str(resId, *args))
    internal fun fail(context: Context, @StringRes resId: Int, vararg args: Any?)
        = ActionOutcome(false, context.str(resId, *args))
    /** A localized string, as the dispatcher in RunAction.kt names it. */
    fun s(context: Context, @StringRes resId: Int, vararg args: Any?) = context.str(resId, *args)
    /**
     * Every message in this object passes through this extension to L10n.
     */
    private fun Context.str(@StringRes resId: Int, vararg args: Any?) = L10n.str(this, resId, *args)

    // ── notification helpers ───────────────────────────────────────────
    private fun needListener(context: Context): ActionOutcome? =
        if (FmdNotificationListener.instance == null) fail(context, R.string.notif_listener_off) else null

    /** First inline-reply action of a notification (if any). */
    private fun replyAction(sbn: StatusBarNotification): Notification.Action? =
        sbn.notification.actions?.firstOrNull { a ->
            a.remoteInputs?.any { it.allowFreeFormInput } == true
        }

    /** Active notifications filtered by the action's app package and ordered most-recent first. */
    private fun matching(action: GestureAction): List<StatusBarNotification> {
        // param doubles as the package filter, and an empty value keeps notifications from all
        // apps.
        val pkg = action.param.trim()
        // Notifications from two fixed packages, one of them this app's own, are dropped before
        // filtering. The rest are ordered by postTime, newest first.
        return FmdNotificationListener.active()
            .filterNot { it.packageName == "com.bralavan.mix"
                || it.packageName == "com.privarix.app"}
            .filter { pkg.isEmpty() || it.packageName == pkg }
            .sortedByDescending { it.postTime }
    }

    /**
     * The maximum number of characters of shell output kept in an outcome's variable.
     */
    const val SHELL_MAX_OUT = 4_000
}
