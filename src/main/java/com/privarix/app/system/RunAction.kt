/*
 * Maps a GestureAction's type to the routine that carries it out and returns its ActionOutcome, or
 * null for types not listed. Radio toggles hand MaxActions.toggle a query for the current state
 * plus a command. Assistant actions run their helper on the main dispatcher and may speak the
 * message through Actions3Bridge. System, call and notification actions are delegated to
 * MaxActions and other helpers. A ShizukuShell.Unavailable thrown by any branch is caught and
 * converted, while every other exception propagates to the caller.
 */
package com.privarix.app.system

import android.content.Context
import android.nfc.NfcAdapter
import com.privarix.app.R
import com.privarix.app.data.model.ActionCategory
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.engine.RunContext
import com.privarix.app.util.ActionOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dispatches side-effecting actions. Privileged work runs via Shizuku; when Shizuku is
 * unavailable the failure is turned into an outcome.
 */
internal suspend fun runAction(
    action: GestureAction,
    context: Context,
    run: RunContext,
): ActionOutcome? = try {
    // Several branches treat run.ruleId of 0 as a run not fired by a rule and stay silent in that
    // case.
    when (action.type) {
        // connectivity / radios
        ActionType.NET_WIFI -> MaxActions.toggle(
            context,
            action.mode,
            MaxActions.s(context, R.string.a_net_wifi),
            WifiEnabledQuery(context), WifiCommand,
        )
        ActionType.NET_AIRPLANE -> MaxActions.toggle(
            context,
            action.mode,
            MaxActions.s(context, R.string.a_net_airplane),
            AirplaneModeQuery(context), AirplaneCommand,
        )
        ActionType.NET_LOCATION -> MaxActions.toggle(
            context,
            action.mode,
            MaxActions.s(context, R.string.a_net_location),
            LocationEnabledQuery(context), LocationCommand,
        )
        ActionType.NET_NFC -> {
            // On a device without an NFC adapter, this returns the failure outcome from runAction
            // itself, so toggle is never reached.
            val nfc = NfcAdapter.getDefaultAdapter(context)
                ?: return MaxActions.fail(context, R.string.nfc_none)
            MaxActions.toggle(
                context,
                action.mode,
                MaxActions.s(context, R.string.a_net_nfc),
                NfcEnabledQuery(nfc), NfcCommand,
            )
        }

        // assistant
        ActionType.LIGHTNING_TALK -> {
            // The helper returns a pair of success flag and message. A manual run that fails is
            // spoken, while a manual run that succeeds stays silent.
            val (ok, says) = withContext(Dispatchers.Main) { MaxActionsVoiceChatStart(context).run() }
            ActionOutcome(ok, says).also {
                // read the reply aloud when a rule fired it, or when it failed
                if (says.isNotBlank() && (run.ruleId != 0L || !ok)) Actions3Bridge.say(context, says)
            }
        }
        ActionType.LIVE_TOGGLE -> {
            val (ok, says) = withContext(Dispatchers.Main) { MaxActionsLiveToggle(context).run() }
            ActionOutcome(ok, says).also {
                // Unlike the other two assistant branches, this speaks only for rule-triggered
                // runs, so a failed manual run is not read aloud.
                if (run.ruleId != 0L && says.isNotBlank()) Actions3Bridge.say(context, says)
            }
        }
        ActionType.VOICE_CHAT_TOGGLE -> {
            val (ok, says) = withContext(Dispatchers.Main) { MaxActionsVoiceChatToggle(context).run() }
            ActionOutcome(ok, says).also {
                if (says.isNotBlank() && (run.ruleId != 0L || !ok)) Actions3Bridge.say(context, says)
            }
        }

        // system
        ActionType.SYS_LOCK -> MaxActions.shellOk(
            context,
            "input keyevent 223",
            R.string.sys_locked,
        )
        // This sends the same shell command as SYS_LOCK, and only the success message differs.
        ActionType.SYS_SCREEN_OFF -> MaxActions.shellOk(
            context,
            "input keyevent 223",
            R.string.sys_screen_off_done,
        )
        ActionType.SYS_SCREENSHOT -> MaxActions.screenshot(context)
        // A non-null result from pkgCmd is returned unchanged. Only a null result yields the
        // success outcome, labeled with displayLabel or, when that is blank, the raw param.
        ActionType.SYS_FORCE_STOP -> MaxActions.pkgCmd(
            context,
            action.param,
        ) { "am force-stop $it" } ?: MaxActions.ok(
            context,
            R.string.sys_force_stopped,
            action.displayLabel.ifBlank { action.param },
        )
        ActionType.SYS_FREEZE -> MaxActions.freeze(context, action)
        ActionType.SYS_SHELL -> MaxActions.shell(context, action, run)
        // Only successful rule-triggered runs are spoken, and failures are returned without
        // speech.
        ActionType.SYS_A11Y_SERVICE -> SystemActions.run(context, action).also {
            if (run.ruleId != 0L && it.ok) Actions3Bridge.say(context, it.message)
        }

        // a rule-triggered uninstall reads its result aloud
        ActionType.SYS_UNINSTALL -> AppUninstall.askAndUninstall(context, action.param).also {
            if (run.ruleId != 0L && it.ok) Actions3Bridge.say(context, it.message)
        }

        ActionType.SYS_SETTING -> MaxActions.setting(context, action)

        // call / messaging
        ActionType.CALL_ANSWER -> MaxActions.answer(context)
        ActionType.SMS_SEND -> MaxActions.sms(context, action)

        // notifications
        ActionType.NOTIF_READ -> MaxActions.notifRead(context, action, run)
        ActionType.NOTIF_DISMISS -> MaxActions.notifDismiss(context, action)
        ActionType.NOTIF_REPLY -> MaxActions.notifReply(context, action, run)

        else -> null
    }
} catch (u: ShizukuShell.Unavailable) {
    // connectivity toggles other than NFC give no outcome when Shizuku is unavailable
    if (action.type.category == ActionCategory.CONNECTIVITY &&
        action.type != ActionType.NET_NFC
    ) {
        // A null result here looks the same to the caller as an unhandled type.
        null
    } else {
        // The exception's own message is preferred, and the localized not-running text is used
        // only when that message is null.
        ActionOutcome(
            false,
            u.message
                ?: MaxActions.s(context, R.string.sys_err_shizuku_not_running),
        )
    }
}
