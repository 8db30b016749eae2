/*
 * Thin wrapper whose run suspends on LiveToggle.toggle with the held context.
 */
package com.privarix.app.system

import android.content.Context
import com.privarix.app.lightning.live.LiveToggle

internal class MaxActionsLiveToggle(private val context: Context) {
    suspend fun run() = LiveToggle.toggle(context)
}
