package com.privarix.app.roles.sms

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.call.CallPrefs
import com.privarix.app.roles.contacts.ContactsLookup

/**
 * SMS role: an incoming text (SMS_DELIVER, sent only to the default SMS app). The message is kept
 * in the inbox, as the default SMS app must, and read aloud with the sender's name when the
 * defaults screen's "read SMS" option is on.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isNullOrEmpty()) return
        val from = parts[0].displayOriginatingAddress ?: ""
        // A long text arrives in several parts; together they are one message.
        val body = parts.joinToString("") { it.displayMessageBody ?: "" }
        try {
            context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, from)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.DATE_SENT, parts[0].timestampMillis)
                put(Telephony.Sms.READ, 0)
            })
        } catch (_: Exception) {}
        if (CallPrefs.readSmsOn(context)) {
            val who = try { ContactsLookup.nameFor(context, from) } catch (_: Exception) { null } ?: from
            RoleSpeak.speak(context, context.getString(R.string.fmd_sms_new_say) + " " + who + ": " + body)
        }
    }
}
