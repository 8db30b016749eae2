/*
 * Builds the svc nfc shell command that enables or disables NFC.
 */
package com.privarix.app.system

internal object NfcCommand : (Boolean) -> String {
    override fun invoke(enable: Boolean) = "svc nfc ${if (enable) "enable" else "disable"}"
}
