package com.privarix.app.roles.sms

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage

/**
 * Sends a text message through the phone's SmsManager, split into parts when it is long, and, as
 * the default SMS app must, records it in the sent box.
 */
object SmsComposer {

    /** Sends [text] to [number]; false when it cannot be sent (no permission, no SmsManager). */
    fun send(context: Context, number: String, text: String): Boolean {
        if (number.isBlank() || text.isBlank()) return false
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return false
        return try {
            val manager = if (Build.VERSION.SDK_INT >= 31) context.getSystemService(SmsManager::class.java)
                else @Suppress("DEPRECATION") SmsManager.getDefault()
            // A text that fits one message goes as it is; a longer one is split into parts.
            if (SmsMessage.calculateLength(text, false)[0] > 1)
                manager.sendMultipartTextMessage(number, null, manager.divideMessage(text), null, null)
            else manager.sendTextMessage(number, null, text, null, null)
            recordSent(context, number, text)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Only the default SMS app may write the provider; for any other app this does nothing. */
    private fun recordSent(context: Context, number: String, text: String) {
        try {
            if (Telephony.Sms.getDefaultSmsPackage(context) != context.packageName) return
            context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, number)
                put(Telephony.Sms.BODY, text)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 1)
            })
        } catch (_: Exception) {}
    }
}
