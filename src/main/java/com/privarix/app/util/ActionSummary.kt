/*
 * Builds the short detail text shown for a GestureAction, choosing the form by its ActionType.
 * Some types show a raw field such as param or displayLabel; others fill a string resource through
 * formatDetail, with defaults taken from the action or from LogicEngine. delayLine supplies an
 * optional separate line for the action's delay. Types with nothing to show give an empty string
 * rather than null. No state is kept, so each call depends only on the action and the Context.
 */
package com.privarix.app.util

import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.edition.Edition
import com.privarix.app.engine.LogicEngine
import com.privarix.app.interop.ReaderLink

object ActionSummary {

    /**
     * Branches that return a field directly pass it through unchanged, so the result may be blank.
     */
    fun details(context: Context, a: GestureAction): String {
        val ctx = L10n.ctx(context)
        return when (a.type) {
            ActionType.CALL_CONTACT,
            ActionType.DIAL_NUMBER,
            ActionType.OPEN_APP,
            ActionType.SHOW_TOAST,
            ActionType.CUSTOM_INTENT -> a.param
            // Falls back to param when displayLabel is blank. SMS_SEND, force stop, uninstall and
            // freeze use the same fallback.
            ActionType.APP_ACTIVITY -> a.displayLabel.ifBlank { a.param }
            // Every pipe in param becomes a middle dot, e.g. "a|b" shows as "a · b".
            ActionType.YT_PLAY -> a.param.replace("|", " · ")
            // The direction label is resolved to a string first and then passed into
            // swipe_summary. A null value shows as 300.
            ActionType.UI_SWIPE -> formatDetail(context, R.string.swipe_summary, formatDetail(context, Actions3.directionLabel(a.mode)), a.value ?: 300)
            ActionType.UI_GLOBAL -> formatDetail(context, Actions3.globalLabel(a.mode))
            ActionType.UI_INTERACTION -> {
                val mode = ctx.getString(UiInteraction.modeLabel(a.mode))
                // Text targets show param inside ui_target_text_value; any other target shows the
                // fixed focus label.
                val target = if (UiInteraction.isText(a)) ctx.getString(R.string.ui_target_text_value, a.param) else ctx.getString(R.string.ui_target_focus)
                ctx.getString(R.string.ui_summary, mode, target, UiInteraction.timeout(a))
            }
            ActionType.SR_SPEAK -> a.param
            ActionType.SR_ACTION -> formatDetail(context, ReaderLink.actionLabel(a.mode))
            // A null mode is passed as TOGGLE, which mode() maps to the toggle label.
            ActionType.SR_MODE -> mode(context, a.mode ?: "TOGGLE")
            ActionType.SMS_SEND -> formatDetail(context, R.string.sms_summary, a.displayLabel.ifBlank { a.param }, a.extra ?: "")
            ActionType.SOUND_RINGER -> formatDetail(context, Actions3.ringerLabel(a.mode))
            ActionType.SOUND_PLAY -> {
                // A non-blank param selects the custom-sound label without showing param.
                // Otherwise, mode ALARM picks the alarm label and any other mode the notification
                // label.
                if (a.param.isNotBlank()) formatDetail(context, R.string.sound_custom)
                else formatDetail(context, if (a.mode == "ALARM") R.string.sound_alarm else R.string.sound_notification)
            }
            ActionType.SOUND_TTS, ActionType.SOUND_VIBRATE -> a.param
            ActionType.SOUND_VOLUME -> formatDetail(context, R.string.vol_summary, formatDetail(context, Actions3.streamLabel(a.mode)), a.value ?: 50)
            ActionType.NET_WIFI, ActionType.NET_AIRPLANE, ActionType.NET_LOCATION, ActionType.NET_NFC -> mode(context, a.mode)
            ActionType.VAR_SET -> formatDetail(context, R.string.var_set_summary, a.param, a.extra ?: "")
            ActionType.VAR_INC, ActionType.VAR_DEC -> formatDetail(context, R.string.var_inc_summary, a.param, a.extra ?: "1")
            ActionType.VAR_APPEND -> formatDetail(context, R.string.var_append_summary, a.param, a.extra ?: "")
            ActionType.VAR_CLEAR -> a.param
            // A null value shows as 1, and a null buttons list counts as 0 buttons.
            ActionType.NOTIF_SHOW -> formatDetail(context, R.string.notif_show_summary, a.param, a.value ?: 1, a.buttons?.size ?: 0)
            // A null or 0 value means clear all. Any other value, e.g. 3, is shown as that slot
            // number.
            ActionType.NOTIF_CLEAR -> if ((a.value ?: 0) == 0) formatDetail(context, R.string.notif_clear_all) else formatDetail(context, R.string.notif_slot, a.value ?: 0)
            // A blank app becomes the any-app label, and a blank extra is dropped so no stray
            // separator remains. For example, param "" and extra null give only the any-app label.
            ActionType.NOTIF_READ, ActionType.NOTIF_DISMISS, ActionType.NOTIF_REPLY ->
                listOf(a.param.ifBlank { formatDetail(context, R.string.any_app) }, a.extra ?: "").filter { it.isNotBlank() }.joinToString(" · ")
            ActionType.LOGIC_IF, ActionType.LOGIC_ELSE_IF, ActionType.LOGIC_WAIT_UNTIL, ActionType.LOGIC_REPEAT_WHILE ->
                run {
                    val cond = a.conditionSpec()
                    // conditionSummary(cond) yields a function that is then called with the
                    // context to produce the text.
                    val summ = if (cond.conditions.isEmpty()) formatDetail(context, R.string.logic_no_condition) else conditionSummary(cond)(context)
                    when (a.type) {
                        // Integer division truncates, e.g. a waitTimeout of 2500 shows as 2.
                        ActionType.LOGIC_WAIT_UNTIL -> formatDetail(context, R.string.wait_until_summary, summ, (LogicEngine.waitTimeout(a) / 1000L).toInt())
                        ActionType.LOGIC_REPEAT_WHILE -> formatDetail(context, R.string.while_summary, summ, LogicEngine.whileCap(a))
                        else -> summ
                    }
                }
            ActionType.LOGIC_REPEAT -> formatDetail(context, R.string.repeat_summary, LogicEngine.repeatCount(a))
            ActionType.RUN_RULE -> a.displayLabel
            ActionType.SYS_FORCE_STOP, ActionType.SYS_UNINSTALL -> a.displayLabel.ifBlank { a.param }
            ActionType.SYS_FREEZE -> formatDetail(context, R.string.label_with_value, a.displayLabel.ifBlank { a.param }, mode(context, a.mode))
            // Built without a resource, with mode defaulting to system. For example, mode null,
            // param x and extra null give "system/x = ".
            ActionType.SYS_SETTING -> (a.mode ?: "system") + "/" + a.param + " = " + (a.extra ?: "")
            ActionType.SYS_SHELL -> {
                val out = a.extra
                // Only the first 60 characters of the command are kept. The output follows an
                // arrow only when it is non-blank.
                if (out.isNullOrBlank()) a.param.take(60)
                else a.param.take(60) + " → " + out
            }
            ActionType.SYS_SCREEN_OFF, ActionType.SYS_LOCK, ActionType.SYS_SCREENSHOT,
            ActionType.LOGIC_ELSE, ActionType.LOGIC_END_IF, ActionType.LOGIC_END_REPEAT,
            ActionType.LOGIC_BREAK, ActionType.LOGIC_STOP,
            ActionType.CALL_ANSWER, ActionType.CALL_REJECT, ActionType.CALL_END -> ""
            else -> if (a.type.needsShizuku) Edition.systemActionSummary(context, a) else ""
        }
    }

    /**
     * Returns null rather than an empty string when delay() is zero or negative.
     */
    fun delayLine(context: Context, a: GestureAction): String? {
        val d = a.delay()
        return if (d > 0) L10n.str(context, R.string.action_delay_summary, d) else null
    }

    // Missing or unrecognised modes are shown as "toggle".
    private fun mode(ctx: Context, value: String?): String = L10n.str(
        ctx,
        when (value) {
            "ON" -> R.string.mode_on
            "OFF" -> R.string.mode_off
            "FREEZE" -> R.string.mode_freeze
            "UNFREEZE" -> R.string.mode_unfreeze
            else -> R.string.mode_toggle
        },
    )

    /**
     * Spreads the vararg arguments into L10n.str.
     */
    private fun formatDetail(ctx: Context, resId: Int, vararg args: Any): String = L10n.str(ctx, resId, *args)
}
