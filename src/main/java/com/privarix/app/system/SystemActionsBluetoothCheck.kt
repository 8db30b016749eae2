/*
 * Tells whether the Bluetooth state equals want, and gives null when btOn yields null.
 */
package com.privarix.app.system

import android.content.Context

internal class SystemActionsBluetoothCheck(private val context: Context, private val want: Boolean) {
    suspend fun run() = SystemActions.btOn(context)?.let { it == want }
}
