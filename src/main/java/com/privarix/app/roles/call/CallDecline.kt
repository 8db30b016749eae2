/*
 * Runs the decline flow for an incoming call as a chain of dialogs. show lists the CallMgmt.Reason
 * entries, and the CUSTOM reason first asks for text. choose then either rejects at once, when
 * CallMgmt.aiAnswerOn is false, or offers reject versus AI answer, with clicks handed to
 * CallDeclineClickListener (mode 1 for the text field, 0 for the choice list). reject hangs up
 * through MaxInCallService, may text the caller, and logs a CallMgmt.Entry. aiAnswer instead picks
 * up on speaker and starts CallAgentService. The done callback runs only after one of these paths;
 * the cancel buttons have no listener and never call it.
 */
package com.privarix.app.roles.call

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.widget.EditText

import com.privarix.app.R
import com.privarix.app.roles.dialer.MaxInCallService

/**
 * Decline flow for an incoming call: pick a reason, then reject the call
 * (optionally with an SMS) or let the AI agent answer it.
 */
object CallDecline {

    /** Present the reason chooser. */
    fun show(activity: Activity, number: String, who: String, done: () -> Unit) {
        // The clicked index is mapped back through this same list, so the labels and the reasons
        // stay in matching order.
        val reasons = CallMgmt.Reason.entries
        AlertDialog.Builder(activity)
            .setTitle(R.string.c1010_decline_title)
            .setItems(reasons.map { activity.getString(it.label) }.toTypedArray()) { _, which ->
                val reason = reasons[which]
                // CUSTOM needs a second dialog to collect free text before the reject-or-AI step.
                if (reason == CallMgmt.Reason.CUSTOM) {
                    val input = EditText(activity).apply {
                        setHint(R.string.c1010_custom_hint)
                        contentDescription = activity.getString(R.string.c1010_custom_hint)
                    }
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.c1010_r_custom)
                        .setView(input)
                        .setPositiveButton(R.string.c1010_ok,
                            CallDeclineClickListener(activity, number, who, reason, input, done, 1))
                        .setNegativeButton(R.string.c1010_cancel, null)
                        .show()
                } else {
                    // All other reasons go straight on, with no note.
                    choose(activity, number, who, reason, null, done)
                }
            }
            .setNegativeButton(R.string.c1010_cancel, null)
            .show()
    }

    private fun choose(
        activity: Activity,
        number: String,
        who: String,
        reason: CallMgmt.Reason,
        note: String?,
        onDone: () -> Unit,
    ) {
        // With AI answering off there is nothing to choose, so the call is rejected and the flow
        // finishes immediately.
        if (!CallMgmt.aiAnswerOn(activity)) {
            reject(activity, number, who, reason, note)
            onDone()
            return
        }
        // Item order matters: index 0 must be the reject entry, because handleChoice treats 0 as
        // reject and anything else as AI. The reject label mentions SMS only when SMS is on and
        // the reason is not SPAM.
        val choices = arrayOf<CharSequence>(
            activity.getString(
                if (CallMgmt.smsOn(activity) && reason != CallMgmt.Reason.SPAM)
                    R.string.c1010_reject_sms
                else
                    R.string.c1010_reject,
            ),
            activity.getString(R.string.c1010_ai_pick),
        )
        AlertDialog.Builder(activity)
            .setTitle(CallMgmt.reasonLabel(activity, reason, note))
            .setItems(choices, CallDeclineClickListener(activity, number, who, reason, note, onDone, 0))
            .setNegativeButton(R.string.c1010_cancel, null)
            .show()
    }

    /** The reject-or-AI choice for a chosen reason: item 0 rejects, any other lets the agent answer. */
    @JvmStatic
    fun handleChoice(activity: Activity, number: String, who: String, reason: CallMgmt.Reason, note: String?,
                     onDone: () -> Unit, dialog: DialogInterface, which: Int) {
        if (which == 0) {
            reject(activity, number, who, reason, note)
        } else {
            aiAnswer(activity, number, who, reason, note)
        }
        onDone()
    }

    /** OK on the custom reason's text field. */
    @JvmStatic
    fun handleCustomText(activity: Activity, number: String, who: String, reason: CallMgmt.Reason, input: EditText,
                         done: () -> Unit, dialog: DialogInterface, which: Int) {
        // The typed text, possibly empty, becomes the note that reaches the title, the SMS and the
        // log.
        choose(activity, number, who, reason, input.text?.toString(), done)
    }

    fun aiAnswer(context: Context, number: String, who: String, reason: CallMgmt.Reason, note: String?) {
        // The call is answered and switched to speaker before the agent service starts with the
        // caller details.
        MaxInCallService.answer()
        MaxInCallService.setSpeaker(true)
        CallAgentService.startIncoming(context, number, who, reason, note)
    }

    fun reject(context: Context, number: String, who: String, reason: CallMgmt.Reason, note: String?) {
        // The call is rejected before any SMS is attempted, so a failed send still leaves it
        // rejected.
        MaxInCallService.reject()
        val default = context.getString(R.string.c1010_note_reject)
        // When SMS is on, a null text from smsText logs the spam note; otherwise the note records
        // whether sending succeeded. When SMS is off, the plain reject note is used.
        val status = if (CallMgmt.smsOn(context)) {
            val owner = CallMgmt.name(context)
            val resId = CallMgmt.smsText(context, owner, reason, note)?.let { text ->
                if (sendSms(context, number, text)) R.string.c1010_note_reject_sms
                else R.string.c1010_note_sms_failed
            } ?: R.string.c1010_note_spam
            context.getString(resId)
        } else {
            default
        }
        // One timestamp serves both the entry id and its time.
        val now = System.currentTimeMillis()
        // A rejected call is logged with zero duration and no audio, transcript or summary.
        CallMgmt.add(
            context, CallMgmt.Entry(
            id = "$now" + "",
            at = now,
            number = number,
            name = who,
            dir = "",
            why = CallMgmt.reasonLabel(context, reason, note),
            mode = "reject",
            audio = "",
            durMs = 0,
            transcript = "",
            summary = "",
            note = status,
        ))
    }

    fun sendSms(context: Context, number: String, text: String): Boolean {
        // A blank number or a missing SEND_SMS permission returns false without trying, which
        // reject logs as a failed SMS.
        if (number.isBlank()) return false
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return try {
            // From API 31 the manager comes from getSystemService; older releases use the
            // deprecated getDefault.
            val manager = if (Build.VERSION.SDK_INT >= 31) {
                context.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            // divideMessage splits long text into parts sent as one multipart message. No sent or
            // delivery intents are passed, so true only means the send call did not throw.
            manager.sendMultipartTextMessage(number, null, manager.divideMessage(text), null, null)
            true
        } catch (_: Exception) {
            false
        }
    }
}
