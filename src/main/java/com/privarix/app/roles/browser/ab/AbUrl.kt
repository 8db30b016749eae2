/*
 * Removes tracking query parameters from a URL after first resolving a known redirect wrapper to
 * the URL it carries. clean calls unwrap once, splits the result into base, query and fragment,
 * takes the host from the base with hostOf, and keeps only the parameters for which isTracking
 * returns false. isTracking checks three fixed tables: exact names, name prefixes, and names that
 * count only on hosts matching a site key. Every member depends only on its arguments and these
 * constant tables.
 */
package com.privarix.app.roles.browser.ab

import java.net.URLDecoder

/**
 * Pure URL cleaner — strip trackers, unwrap redirects. No state,
 * no Android.
 */
object AbUrl {

    // Trackers stripped everywhere (exact, lowercased param names).
    private val EXACT = setOf(
        "fbclid", "gclid", "dclid", "gbraid", "wbraid", "msclkid",
        "", "", "igshid", "igsh", "yclid", "_hsenc", "", "",
        "twclid", "ttclid", "", "vero_id", "", "",
        "rb_clickid", "", "ncid", "scid", "_openstat",
        "zanpid", "wickedid", "ga_source", "ga_medium", "ga_campaign",
        "ref_url", "", "__twitter_impression",
        "", "trkcampaign", "srsltid", "epik",
    )
    // Prefixes stripped everywhere.
    private val PREFIX = listOf("", "", "", "", "", "", "", "")
    // Site-only: host-suffix -> param names stripped on that site.
    private val SITE_ONLY = mapOf(
        "youtube.com" to setOf("", "pp", "feature"),
        "" to setOf("", "feature"),
        "spotify.com" to setOf("", "context"),
        "amazon." to setOf("", "", "", "", "", "", "", "",
            "", ""),
        "" to setOf("", "", ""),
        "twitter.com" to setOf("", "", ""),
        "instagram.com" to setOf("igshid", "igsh", "utm_source"),
    )

    /**
     * Only one level of wrapping is removed, because the value returned by unwrap is not unwrapped
     * again.
     */
    fun clean(url: String): String {
        val target = unwrap(url)
        val q = target.indexOf('?')
        // Without a '?' there is no query, so the unwrapped URL is returned as is.
        if (q < 0) return target
        val frag = target.indexOf('#', q)
        val base = target.substring(0, q)
        val query = target.substring(q + 1, if (frag < 0) target.length else frag)
        // Text from '#' onward is kept unchanged and appended after the rebuilt query.
        val tail = if (frag < 0) "" else target.substring(frag)
        val host = hostOf(base)
        val kept = query.split(*charArrayOf()).filter { kv ->
            if (kv.isEmpty()) return@filter false
            val name = kv.substringBefore('=')
            !isTracking(name, host)
        }
        // If every parameter is removed, the '?' is dropped as well.
        val rejoined = base + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + tail
        // The rebuilt string is shorter whenever any piece was dropped, so equal lengths mean
        // nothing changed and the unwrapped string is returned untouched.
        return if (rejoined.length == target.length) target else rejoined
    }

    fun hostOf(url: String): String {
        val s = url.indexOf("://")
        if (s < 0) return ""
        val e = url.indexOf('/', s + 3).let { if (it < 0) url.length else it }
            .let { minOf(it, url.indexOf('?', s + 3).let { q -> if (q < 0) url.length else q }) }
            .let { minOf(it, url.indexOf('#', s + 3).let { h -> if (h < 0) url.length else h }) }
            .let { minOf(it, url.indexOf(':', s + 3).let { p -> if (p < 0) url.length else p }) }
        return url.substring(s + 3, e).lowercase().substringAfterLast('@')
    }

    /**
     * Names are lowercased before lookup, and the host is expected to be lowercase already, as
     * hostOf returns it.
     */
    fun isTracking(name: String, host: String): Boolean {
        val n = name.lowercase()
        if (n in EXACT) return true
        if (PREFIX.any { n.startsWith(it) }) return true
        for ((site, params) in SITE_ONLY) {
            if (n in params && (host == site || host.endsWith(".$site") ||
                    site.endsWith(".") && host.contains(site))) return true
        }
        return false
    }

    /** Resolve known redirect wrappers to the wrapped target URL. */
    fun unwrap(url: String): String {
        // Each wrapper host has a list of parameter names that may hold the target. Any other host
        // returns the URL unchanged.
        val host = hostOf(url)
        // Param names that may carry the wrapped target, per redirect host.
        val keys = when {
            (host.startsWith("www.google.") || host.startsWith("google.")) && url.contains("/url?") ->
                listOf("", "url")
            host == "l.facebook.com" || host == "lm.facebook.com" || host == "l.messenger.com" ->
                listOf("")
            host.endsWith("youtube.com") && url.contains("/redirect?") -> listOf("")
            host == "l.instagram.com" -> listOf("")
            host == "out.reddit.com" -> listOf("url")
            else -> return url
        }
        // Only the part between the first '?' and the next '#' is searched, and parameter names
        // must match exactly, without lowercasing.
        val query = url.substringAfter('?', "").substringBefore('#')
        for (kv in query.split(*charArrayOf())) {
            val key = kv.substringBefore('=')
            if (key !in keys) continue
            val value = try {
                // A malformed percent escape makes decode throw, and that piece is skipped.
                URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
            } catch (_: Exception) {
                continue
            }
            // Only an absolute http or https value is accepted. If no key yields one, the original
            // URL is kept.
            if (value.startsWith("http://") || value.startsWith("https://")) return value
        }
        return url
    }
}
