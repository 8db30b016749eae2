/*
 * Tells whether the Do Not Disturb state equals want, and gives null when dndOn yields null.
 */
package com.privarix.app.system

import android.content.Context

internal class SystemActionsDndCheck(private val context: Context, private val want: Boolean) {
    suspend fun run() = SystemActions.dndOn(context)?.let { it == want }
}
