/*
 * Decides whether a WebView request is blocked. Blocking uses a global switch that defaults to on
 * and per-page-host exceptions, both kept in shared preferences. The host list is read once from
 * assets and cached. shouldBlock checks the switch, the request's host and the page's exception in
 * that order before matching the request host or its parent domains against the list.
 */
package com.privarix.app.roles.browser

import android.content.Context
import android.net.Uri

import java.util.concurrent.ConcurrentHashMap

/** Host blocklist for WebView requests, with per-site exceptions. */
object AdBlock {
    private const val PREFS = "fmd_adblock"
    /**
     * Null until the first load; from then on load returns this set even if reading stopped
     * partway.
     */
    @Volatile private var hosts: Set<String>? = null

    fun load(c: Context): Set<String> {
        hosts?.let { return it }
        // Each line is trimmed and lowercased, and blank and '#' lines are skipped, so every entry
        // must be a bare host.
        val set = ConcurrentHashMap.newKeySet<String>()
        try {
            c.assets.open("adblock/hosts.txt").bufferedReader().useLines { lines ->
                lines.map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .forEach { set.add(it) }
            }
        } catch (_: Exception) {
            // A missing or unreadable list leaves whatever was read so far.
        }
        hosts = set
        return set
    }

    fun enabled(c: Context): Boolean =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", true)

    fun setEnabled(c: Context, on: Boolean) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
    }

    /**
     * The host is lowercased in the key, so exceptions match regardless of case.
     */
    fun isSiteAllowed(c: Context, host: String): Boolean =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("allow_${host.lowercase()}", false)

    fun allowSite(c: Context, host: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("allow_${host.lowercase()}", true).apply()
    }

    fun shouldBlock(c: Context, pageHost: String?, requestUrl: String): Boolean {
        if (!enabled(c)) return false
        val reqHost = try {
            // A URL that fails to parse or has no host is never blocked.
            Uri.parse(requestUrl).host?.lowercase() ?: return false
        } catch (_: Exception) { return false }
        // The exception is looked up by the page's host, not the request's.
        if (pageHost != null && isSiteAllowed(c, pageHost)) return false
        val list = load(c)
        return hostListed(list, reqHost)
    }

    /**
     * Example: "a.ads.example.com." is checked as "a.ads.example.com", then "ads.example.com",
     * then "example.com", and it stops there. A bare top-level label such as "com" is never looked
     * up.
     */
    fun hostListed(set: Set<String>, host: String): Boolean {
        var h = host.lowercase().trimEnd('.')
        while (true) {
            if (h in set) return true
            val dot = h.indexOf('.')
            if (dot < 0 || dot == h.lastIndexOf('.')) return false
            h = h.substring(dot + 1)
        }
    }
}
