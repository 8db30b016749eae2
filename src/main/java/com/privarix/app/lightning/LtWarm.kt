package com.privarix.app.lightning

import java.net.HttpURLConnection
import java.net.URL

/**
 * Network warm-up: one request to a provider's models listing, made ahead of the
 * first real request.
 */
object LtWarm {

    /** Best-effort connection prime; every failure is ignored. */
    fun net(p: LtProviders.Provider) {
        val url = when (p) {
            // Gemini is warmed through its own models listing with one page, since it has no base
            // in this branch.
            LtProviders.Provider.GEMINI -> "https://generativelanguage.googleapis.com/v1beta/models?pageSize=1"
            else -> (p.base ?: return) + "/models" // no base, nothing to warm
        }
        try {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 5000
                readTimeout = 5000
                // Reading responseCode sends the request; the body is then drained so the
                // connection can be reused.
                val code = responseCode // forces the request
                (if (code in 200..299) inputStream else errorStream)?.use { it.readBytes() }
            }
        } catch (_: Exception) {
        }
    }
}
