/*
 * Carries out the system switch actions and reports each result as an ActionOutcome with localized
 * text. run picks a handler by action type; Bluetooth, mobile data, Do Not Disturb and hotspot go
 * through toggle, which reads the current state, works out the wanted one, runs one shell command
 * through ShizukuShell and passes a follow-up check to verified. Brightness runs its command with
 * no read-back. Accessibility services are edited as a list in the secure setting and written
 * back. A null state makes TOGGLE fail, and a null check gives a success marked unverifiable.
 */
package com.privarix.app.system

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.annotation.StringRes
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.L10n

/**
 * The ON/OFF/TOGGLE system actions (Bluetooth, Do Not Disturb, brightness, mobile data, hotspot,
 * screen reader, accessibility services) and their state queries. Commands go through
 * [ShizukuShell]; after each one the state is read back to tell a change that took from one that
 * was only sent.
 */
object SystemActions {

    /** An installed accessibility service; [reader] is 1 for services that give spoken feedback. */
    data class A11yService(
        val component: String,
        val label: String,
        val pkg: String,
        val appLabel: String = "",
        val reader: Int = 0,
    )

    /**
     * Secure setting that holds the enabled accessibility services; a11y reads it through the
     * shell, enabledComponents through Settings.Secure.
     */
    private const val A11Y_KEY = "enabled_accessibility_services"

    suspend fun run(context: Context, action: GestureAction): ActionOutcome = when (action.type) {
        // Each toggle call takes three things: the state query, a check run after the command with
        // the wanted state, and a builder that turns the wanted state into the shell command.
        ActionType.SYS_BLUETOOTH -> toggle(context, action, ::btOn, { SystemActionsBluetoothCheck(context, it).run() }) { on -> "svc bluetooth ${if (on) "enable" else "disable"}" }
        ActionType.SYS_MOBILE_DATA -> toggle(context, action, ::dataOn, { SystemActionsMobileDataCheck(context, it).run() }) { on -> "svc data ${if (on) "enable" else "disable"}" }
        ActionType.SYS_DND -> toggle(context, action, ::dndOn, { SystemActionsDndCheck(context, it).run() }) { on -> "cmd notification set_dnd ${if (on) "on" else "off"}" }
        ActionType.SYS_HOTSPOT -> hotspot(context, action)
        ActionType.SYS_BRIGHTNESS -> brightness(context, action)
        ActionType.SYS_SCREEN_READER, ActionType.SYS_A11Y_SERVICE -> a11y(context, action)
        else -> fail(context, R.string.sys_err_unknown_param)
    }

    /** One line for the rule list: the mode, or the level for brightness, and the target. */
    fun summary(context: Context, action: GestureAction): String {
        // Any mode not listed, including TOGGLE and null, shows the toggle label. LEVEL defaults
        // to 50 and is clamped, so a value of 130 shows as 100.
        val mode = when (action.mode) {
            "ON" -> s(context, R.string.sys_mode_on)
            "OFF" -> s(context, R.string.sys_mode_off)
            "LEVEL" -> s(context, R.string.sys_brightness_level, (action.value ?: 50).coerceIn(0, 100))
            "AUTO_ON" -> s(context, R.string.sys_mode_auto_on)
            "AUTO_OFF" -> s(context, R.string.sys_mode_auto_off)
            else -> s(context, R.string.sys_mode_toggle)
        }
        val target = when (action.type) {
            // Prefers the saved display label and falls back to the raw component string in param.
            ActionType.SYS_SCREEN_READER, ActionType.SYS_A11Y_SERVICE -> action.displayLabel.ifBlank { action.param }
            ActionType.SYS_HOTSPOT -> action.param
            else -> ""
        }
        // For example, ON for a hotspot named MyNet gives the ON label followed by " · MyNet";
        // targets that have no name show the mode alone.
        return if (target.isBlank()) mode else "$mode · $target"
    }

    // ── state queries (null = unknown) ─────────────────────────────────
    suspend fun btOn(context: Context): Boolean? = flag(readSetting(context, "global", "bluetooth_on"))

    suspend fun dataOn(context: Context): Boolean? = flag(readSetting(context, "global", "mobile_data"))

    /** zen_mode 0 is "off"; any other mode is a kind of Do Not Disturb. */
    suspend fun dndOn(context: Context): Boolean? =
        readSetting(context, "global", "zen_mode")?.toIntOrNull()?.let { it != 0 }

    /**
     * Asks WifiManager through reflection instead of the shell. A missing method, a failed call or
     * a non-Boolean result all give null, so a hotspot TOGGLE then fails as unknown.
     */
    suspend fun apOn(context: Context): Boolean? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.javaClass.getMethod("isWifiApEnabled").invoke(wm) as? Boolean
    } catch (_: Exception) {
        null
    }

    /** `settings get`; null when the key is unset or the shell cannot answer. */
    suspend fun readSetting(context: Context, namespace: String, key: String): String? {
        val r = ShizukuShell.exec(context, "settings get $namespace $key")
        // `settings get` prints the text "null" for an unset key, so that text is treated like
        // empty output or a failed command.
        return r.out.takeIf { r.ok && it.isNotEmpty() && it != "null" }
    }

    // ── accessibility services ─────────────────────────────────────────
    fun installedServices(context: Context): List<A11yService> {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val pm = context.packageManager
        // Entries without serviceInfo are dropped. The rest are sorted by A11yTalkbackExclusion
        // first and then by A11yLabelSelector.
        return am.installedAccessibilityServiceList.mapNotNull { info ->
            val si = info.resolveInfo?.serviceInfo ?: return@mapNotNull null
            A11yService(
                component = ComponentName(si.packageName, si.name).flattenToShortString(),
                label = si.loadLabel(pm).toString(),
                pkg = si.packageName,
                appLabel = si.applicationInfo?.loadLabel(pm)?.toString().orEmpty(),
                reader = if (info.feedbackType and AccessibilityServiceInfo.FEEDBACK_SPOKEN != 0) 1 else 0,
            )
        }.sortedWith(compareBy(A11yTalkbackExclusion, A11yLabelSelector))
    }

    /** The first spoken-feedback service (TalkBack sorts first), or null. */
    fun defaultReader(context: Context): A11yService? = installedServices(context).firstOrNull { it.reader > 0 }

    /**
     * When the stored value is missing or A11yServiceList.parse returns null, the result is an
     * empty list, not null.
     */
    fun enabledComponents(context: Context): List<String> =
        A11yServiceList.parse(Settings.Secure.getString(context.contentResolver, A11Y_KEY).orEmpty()) ?: emptyList()

    /**
     * A label of "Reader" from the app "Suite" gives "Reader (Suite)". When the app label is blank
     * or the same as the service label, only the label is shown.
     */
    fun pickerText(context: Context, service: A11yService): String =
        if (service.appLabel.isBlank() || service.appLabel == service.label) service.label
        else "${service.label} (${service.appLabel})"

    private suspend fun a11y(context: Context, action: GestureAction): ActionOutcome {
        val comp = action.param.trim()
        // The message depends on the action type: a screen reader with no reader chosen, or a
        // service that was never picked.
        if (comp.isEmpty()) return fail(context,
            if (action.type == ActionType.SYS_SCREEN_READER) R.string.sys_sr_none else R.string.sys_a11y_pick_first)
        // An unreadable list is passed on as an empty string, so the edit starts from no enabled
        // services.
        val cur = readSetting(context, "secure", A11Y_KEY) ?: ""
        // The app's own gesture service component, handed to A11yServiceList.edit as its keep
        // argument.
        val keep = "${context.packageName}/com.privarix.app.service.GestureAccessibilityService"
        // Any mode other than ON or OFF passes null, and A11yServiceList.edit decides what that
        // means for comp.
        val want = when (action.mode) { "ON" -> true; "OFF" -> false; else -> null }
        val edit = A11yServiceList.edit(cur, comp, want, keep)
        if (edit is A11yServiceList.Edit.Refused) return fail(context, when (edit.reason) {
            A11yServiceList.Reason.BAD_LIST -> R.string.sys_sr_bad_list
            A11yServiceList.Reason.BAD_COMPONENT -> R.string.sys_sr_bad_component
            A11yServiceList.Reason.PROTECTED -> R.string.sys_sr_protected
        })
        // Any result of edit that is not Refused is treated as Ok.
        val ok = edit as A11yServiceList.Edit.Ok
        val name = action.displayLabel.ifBlank { comp }
        // When the list needs no change, no command runs; the state the list already has is
        // reported as a success.
        if (!ok.changed) return ok(context, R.string.net_set, name, state(context, ok.enabledAfter))
        // The new list is quoted as one shell word. When the service ends up enabled,
        // accessibility_enabled is also set to 1, and && runs that only if the first write
        // succeeded.
        val put = "settings put secure $A11Y_KEY ${ShizukuShell.q(ok.newValue)}" +
            if (ok.enabledAfter) " && settings put secure accessibility_enabled 1" else ""
        val r = ShizukuShell.exec(context, put)
        if (!r.ok) return fail(context, R.string.sys_err_cmd, put, r.out.take(200))
        // The screen-reader check is given both comp and the edit result, and its answer goes
        // through verified like the switch actions.
        return verified(context, SystemActionsScreenReaderCheck(context, comp, ok).run(), name, ok.enabledAfter)
    }

    // ── brightness / hotspot ───────────────────────────────────────────
    private suspend fun brightness(context: Context, action: GestureAction): ActionOutcome {
        val (cmd, res) = when (action.mode) {
            "AUTO_ON" -> "settings put system screen_brightness_mode 1" to R.string.sys_auto_bright_on_done
            "AUTO_OFF" -> "settings put system screen_brightness_mode 0" to R.string.sys_auto_bright_off_done
            else -> {
                // Maps 0 to 100 onto 0 to 255, rounding to the nearest step: 50 gives
                // (12750+50)/100 = 128, 100 gives 255, and 1 gives 3.
                val level = ((action.value ?: 50).coerceIn(0, 100) * 255 + 50) / 100
                "settings put system screen_brightness_mode 0 && settings put system screen_brightness $level" to
                    R.string.sys_brightness_done
            }
        }
        // LEVEL and any other mode first set screen_brightness_mode to 0, then write the level in
        // the same command. No state is read back, so success means only that the command ran.
        val r = ShizukuShell.exec(context, cmd)
        return if (r.ok) ok(context, res) else fail(context, R.string.sys_err_cmd, cmd, r.out.take(200))
    }

    private suspend fun hotspot(context: Context, action: GestureAction): ActionOutcome {
        val ssid = action.param.trim()
        // An SSID is needed for ON and TOGGLE alike, even when TOGGLE would turn the hotspot off;
        // only OFF can go without one.
        if (ssid.isEmpty() && action.mode != "OFF") return fail(context, R.string.sys_hotspot_need_ssid)
        return toggle(context, action, ::apOn, { SystemActionsHotspotCheck(context, it).run() }) { on ->
            if (!on) "cmd wifi stop-softap"
            else {
                val pass = action.extra.orEmpty()
                // A password of 8 or more characters starts a WPA2 hotspot; a shorter or missing
                // one starts an open network. Both SSID and password are quoted through
                // ShizukuShell.q.
                if (pass.length >= 8) "cmd wifi start-softap ${ShizukuShell.q(ssid)} wpa2 ${ShizukuShell.q(pass)}"
                else "cmd wifi start-softap ${ShizukuShell.q(ssid)} open"
            }
        }
    }

    // ── plumbing ───────────────────────────────────────────────────────
    /** ON/OFF are absolute; TOGGLE flips the queried state and fails when it is unknown. */
    private suspend fun toggle(
        context: Context,
        action: GestureAction,
        query: suspend (Context) -> Boolean?,
        check: suspend (Boolean) -> Boolean?,
        cmd: (Boolean) -> String,
    ): ActionOutcome {
        val name = action.title(context)
        // May be null. ON and OFF still go ahead then, because null never equals the wanted state.
        val cur = query(context)
        val want = when (action.mode) {
            "ON" -> true
            "OFF" -> false
            else -> cur?.let { !it } ?: return fail(context, R.string.sys_err_state_unknown)
        }
        // Nothing is sent when the known state already matches the one wanted.
        if (cur == want) return ok(context, R.string.sys_already)
        val full = cmd(want)
        val r = ShizukuShell.exec(context, full)
        if (!r.ok) return fail(context, R.string.sys_err_cmd, full, r.out.take(200))
        // The command has run at this point, so a check that fails yields sys_unverified rather
        // than a command error.
        return verified(context, check(want), name, want)
    }

    /** true: the state took; false: it did not; null: sent, but the state cannot be read. */
    private fun verified(context: Context, check: Boolean?, name: String, on: Boolean): ActionOutcome = when (check) {
        // Only a confirmed check names the target and the state it reached.
        true -> ok(context, R.string.net_set, name, state(context, on))
        false -> fail(context, R.string.sys_unverified)
        null -> ok(context, R.string.sys_sent_unverifiable)
    }

    /**
     * "1" or "2" gives true, "0" gives false, and null or non-numeric text gives null.
     */
    private fun flag(v: String?): Boolean? = v?.toIntOrNull()?.let { it != 0 }

    private fun state(context: Context, on: Boolean) = s(context, if (on) R.string.sys_state_on else R.string.sys_state_off)

    /**
     * ok and fail differ only in the success flag; both wrap the localized text of id with args
     * filled in.
     */
    private fun ok(context: Context, @StringRes id: Int, vararg args: Any?) = ActionOutcome(true, s(context, id, *args))
    private fun fail(context: Context, @StringRes id: Int, vararg args: Any?) = ActionOutcome(false, s(context, id, *args))
    private fun s(context: Context, @StringRes id: Int, vararg args: Any?) = L10n.str(context, id, *args)
}
