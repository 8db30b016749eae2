/*
 * Dictates a voice reply to a notification and sends it through that notification's direct-reply
 * action. start launches the activity with the notification key as an extra. onCreate stores the
 * key in a shared companion field and opens the speech recognizer. onActivityResult reads and
 * clears the key, finds the still-active notification and passes the first recognized text to
 * NotifAnnounce.replyViaRemoteInput. Every path ends in finish, including a missing recognizer.
 */
package com.privarix.app.notif

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import com.privarix.app.R
import com.privarix.app.roles.assist.AssistLog
import java.util.Locale

/**
 * Trampolín para responder por voz a una notificación.
 *
 * Guarda la key de la notificación y abre el reconocimiento de voz con el
 * reconocedor por defecto. En onActivityResult busca la notificación activa
 * por su key, rellena su RemoteInput y dispara la acción.
 */
class NotifReplyTrampoline : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent?.getStringExtra(EXTRA_KEY)
        if (key.isNullOrBlank()) {
            finish()
            return
        }
        // The key sits in a companion field, so a second start before the result arrives replaces
        // the first key.
        pendingKey = key
        val stt = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
            putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.fmd_notif_announce_reply),
            )
        }
        try {
            // If no activity can handle the recognition intent, the catch logs and closes.
            startActivityForResult(stt, REQ)
        } catch (_: Exception) {
            try {
                AssistLog.mark("notif_reply_no_recognizer")
            } catch (_: Exception) {}
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The key is cleared before the result is checked, so a cancelled dictation cannot leave
        // it behind for a later result.
        val key = pendingKey
        pendingKey = null
        if (requestCode == REQ && resultCode == RESULT_OK && !key.isNullOrBlank()) {
            val spoken = data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                .orEmpty()
            if (spoken.isNotBlank()) {
                // The notification is looked up again because it may have been dismissed during
                // dictation; then only a log mark is written.
                val sbn = FmdNotificationListener.active().firstOrNull { it.key == key }
                if (sbn != null) {
                    NotifAnnounce.replyViaRemoteInput(this, sbn, spoken)
                } else {
                    try {
                        AssistLog.mark("notif_reply_sbn_gone")
                    } catch (_: Exception) {}
                }
            }
        }
        finish()
    }

    companion object {
        private const val REQ = 78
        private const val EXTRA_KEY = "fmd.notif.key"
        @Volatile private var pendingKey: String? = null

        fun start(context: Context, key: String) {
            // NEW_TASK lets a non-activity context start this activity.
            val i = Intent(context, NotifReplyTrampoline::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            ).putExtra(EXTRA_KEY, key)
            try {
                context.startActivity(i)
            } catch (_: Exception) {}
        }
    }
}
