package com.privarix.app.roles.dialer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The call notification's buttons: answer, decline and end (MaxInCallService.notifyCall). */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        InCallTrace.add("notification action ${intent.action}")
        when (intent.action) {
            "com.privarix.app.fmd60.ANSWER" -> {
                MaxInCallService.answer()
                try { context.startActivity(InCallActivity.intent(context)) } catch (_: Exception) {}
            }
            "com.privarix.app.fmd60.DECLINE" -> MaxInCallService.reject()
            "com.privarix.app.fmd60.END" -> MaxInCallService.disconnect()
        }
    }
}
