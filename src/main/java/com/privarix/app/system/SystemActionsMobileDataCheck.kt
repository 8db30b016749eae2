/*
 * Tells whether the mobile data state equals want, and gives null when dataOn yields null.
 */
package com.privarix.app.system

import android.content.Context

internal class SystemActionsMobileDataCheck(private val context: Context, private val want: Boolean) {
    suspend fun run() = SystemActions.dataOn(context)?.let { it == want }
}
