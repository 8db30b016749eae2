/*
 * Builds a broadcast receiver that tells the given voice helper to start listening when a matching
 * broadcast arrives; registering it is up to the caller.
 */
package com.privarix.app.edition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.voice.VoiceCommandHelper

/** Starts voice listening when the START_VOICE broadcast arrives. */
internal fun EditionOnActivityCreateReceiver(helper: VoiceCommandHelper) = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // A null intent yields a null action, which never matches, so null intents
                        // and other actions are ignored.
                        if (intent?.action == "com.privarix.app.START_VOICE") helper.startListening()
                    }
                }
