/*
 * Reports whether NFC is on by asking the supplied adapter directly.
 */
package com.privarix.app.system

import android.nfc.NfcAdapter

internal class NfcEnabledQuery(private val adapter: NfcAdapter) : () -> Boolean {
    override fun invoke(): Boolean = adapter.isEnabled
}
