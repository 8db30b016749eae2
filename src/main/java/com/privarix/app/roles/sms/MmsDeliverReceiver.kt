package com.privarix.app.roles.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.call.CallPrefs

/**
 * SMS role: an incoming MMS notice (WAP_PUSH_DELIVER). The app downloads no MMS; with "read SMS"
 * on, the user is told that one came, to open it in another messaging app.
 */
class MmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        if (CallPrefs.readSmsOn(context)) RoleSpeak.speak(context, context.getString(R.string.fmd_sms_mms_stub))
    }
}
