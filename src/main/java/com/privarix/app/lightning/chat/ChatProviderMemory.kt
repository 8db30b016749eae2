package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtError
import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtNeg
import com.privarix.app.lightning.LtReact
import java.util.concurrent.ConcurrentHashMap

/*
 * What the voice chat's provider fallback remembers (ConverseProviderAttempt): a provider that
 * failed with a key is tried last for a while. Kept with LtNeg's model memory, by provider id and
 * the key's hash.
 */
private const val PROVIDER_LAST_MS = 10 * 60_000L
private val providerFailedAt = ConcurrentHashMap<String, Long>()

private fun providerSlot(id: String, key: String?) = "$id|${key?.hashCode() ?: 0}"

/** Remembers the failure of provider [id]; true when it now goes last (a fallback-class failure). */
internal fun LtNeg.providerFail(id: String, key: String?, e: LtError): Boolean {
    if (e.kind == LtError.Kind.FORMAT) return false
    providerFailedAt[providerSlot(id, key)] = System.currentTimeMillis()
    return true
}

internal fun LtNeg.providerOk(id: String, key: String?) {
    providerFailedAt.remove(providerSlot(id, key))
}

internal fun LtNeg.providerFailedLately(id: String, key: String?): Boolean =
    providerFailedAt[providerSlot(id, key)]?.let { System.currentTimeMillis() - it < PROVIDER_LAST_MS } == true

/** The reply's first sound is playing (the voice's play-start callback). */
internal fun LtReact.onFirstSound() {
    LtLat.mark("first_sound")
}
