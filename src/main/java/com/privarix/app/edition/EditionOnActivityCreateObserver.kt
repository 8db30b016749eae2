package com.privarix.app.edition

import android.content.BroadcastReceiver
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.privarix.app.voice.VoiceCommandHelper
import androidx.activity.ComponentActivity

/**
 * When the activity is destroyed, unregisters the voice receiver (ignoring
 * failures) and stops the voice helper.
 */

internal fun EditionOnActivityCreateObserver(activity: ComponentActivity, receiver: BroadcastReceiver, helper: VoiceCommandHelper) = object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    // Unregistering a receiver that is not registered throws, so failures are
                    // swallowed here to make sure the helper is still stopped.
                    try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
                    helper.stop()
                }
            }
