/*
 * Tells whether the hotspot state equals want, and gives null when apOn yields null.
 */
package com.privarix.app.system

import android.content.Context

internal class SystemActionsHotspotCheck(private val context: Context, private val want: Boolean) {
    suspend fun run() = SystemActions.apOn(context)?.let { it == want }
}
