package com.privarix.app.lightning.live

import android.content.Context
import java.net.InetAddress

/**
 * The Live host's address, resolved ahead of a connect so [LiveWs] skips the DNS wait.
 * An address is kept for [TTL_MS]; a failed TLS handshake drops it, so the next connect
 * resolves afresh.
 */
object LivePreResolver {

    const val HOST = "generativelanguage.googleapis.com"

    const val TTL_MS = 5 * 60_000L

    @Volatile private var cached: Triple<String, InetAddress, Long>? = null

    /** The address resolved for [host] within [TTL_MS], or null. */
    fun address(host: String): InetAddress? {
        val c = cached ?: return null
        return if (c.first == host && System.currentTimeMillis() - c.third < TTL_MS) c.second else null
    }

    /** Resolves [host] on the caller's thread and keeps the first address; a failure keeps nothing. */
    fun resolveNow(host: String): InetAddress? = try {
        InetAddress.getByName(host).also { cached = Triple(host, it, System.currentTimeMillis()) }
    } catch (_: Exception) {
        null
    }

    /** Resolves the Live host off the caller's thread. */
    fun prime(why: String) {
        Thread({ resolveNow(HOST) }, "live-resolve ($why)").apply { isDaemon = true }.start()
    }

    /** After a rule change (a rule may now start Live), the address is resolved again. */
    fun primeOnRulesChange(app: Context) {
        prime("rules changed")
    }

    /** A prewarm handshake failed: the kept address may be the cause, so it is dropped. */
    fun onHandshakeAbort() {
        cached = null
    }
}
