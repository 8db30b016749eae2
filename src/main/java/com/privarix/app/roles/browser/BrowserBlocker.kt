package com.privarix.app.roles.browser

import android.content.Context
import com.privarix.app.roles.browser.ab.AbRule
import com.privarix.app.roles.browser.ab.AbRuntime

/**
 * Per-site content blocker for the in-app browser: URL blocking, popup
 * checks, cosmetic CSS/selectors and YouTube scriptlets.
 *
 * [get] returns the installed {@link impl}, creating a {@link Builtin}
 * on first use.
 */
interface BrowserBlocker {

    /**
     * Should this subresource/navigation URL be blocked from loading?
     *
     * @param url       absolute URL being fetched
     * @param pageHost  host of the top-level document
     * @param type      one of the TYPE_* constants
     */
    fun shouldBlock(url: String, pageHost: String, type: Int): Boolean

    /** Whether a popup opening [url] from [pageHost] should be blocked. */
    fun popupBlocked(url: String, pageHost: String): Boolean

    /**
     * YouTube-only bootstrap JS ({@code assets/adblock/youtube.js}).
     * Empty for non-YouTube hosts or when the asset can't be read.
     */
    fun scriptlets(host: String): String

    /**
     * Cosmetic CSS to inject for [host]. Empty string ⇒ nothing injected.
     */
    fun cosmeticCss(host: String): String

    /**
     * Simple cosmetic selectors that apply to [host].
     */
    fun genericSelectors(host: String): List<String>

    /**
     * TYPE_* values are this interface's own codes; the engine never sees them directly, since
     * abType translates them to its request-type bits first.
     */
    companion object {
        const val TYPE_OTHER = 0
        const val TYPE_SCRIPT = 1
        const val TYPE_IMAGE = 2
        const val TYPE_CSS = 3
        const val TYPE_FONT = 4
        const val TYPE_MEDIA = 5
        const val TYPE_FRAME = 6

        // Volatile so a blocker installed on one thread is seen by others; two first calls racing
        // through get may each build a Builtin, and the last write wins.
        @Volatile var impl: BrowserBlocker? = null

        // Only the application context is retained, so holding the blocker for the process
        // lifetime does not keep an Activity alive.
        fun get(c: Context): BrowserBlocker =
            impl ?: Builtin(c.applicationContext).also { impl = it }
    }

    /**
     * Delegates to {@link AbEngine} when it is loaded. Without an engine,
     * URL blocking falls back to {@link AdBlock} and the cosmetic, popup
     * and selector queries return nothing.
     */
    class Builtin(
        private val c: Context,
    ) : BrowserBlocker {

        /**
         * Holds the AbRule companion object itself; nothing in this class reads it.
         */
        private val abRule = AbRule.Companion

        // Maps TYPE_* to the engine's request-type bits.
        private fun abType(type: Int): Int = when (type) {
            // Each TYPE_* maps to a single distinct bit, so the result can be tested with a mask;
            // for example TYPE_FONT becomes 64 and any unknown type becomes 128.
            TYPE_SCRIPT -> 1
            TYPE_IMAGE -> 2
            TYPE_CSS -> 4
            TYPE_FONT -> 64
            TYPE_MEDIA -> 32
            TYPE_FRAME -> 16
            else -> 128
        }

        override fun shouldBlock(url: String, pageHost: String, type: Int): Boolean {
            // The engine is read once into a local so a concurrent load or unload cannot change it
            // between the null check and the match call.
            val eng = AbRuntime.engine
            if (eng == null) {
                return com.privarix.app.roles.browser.AdBlock
                    .shouldBlock(c, pageHost, url)
            }
            val v = eng.match(url, pageHost, abType(type))
            // Any verdict other than ALLOW counts as blocked, so a new verdict value added to the
            // engine will block by default.
            return v != com.privarix.app.roles.browser.ab.AbEngine.Verdict.ALLOW
        }

        override fun popupBlocked(url: String, pageHost: String): Boolean =
            AbRuntime.engine?.popupBlocked(url, pageHost) == true

        override fun scriptlets(host: String): String {
            // The host must be exactly youtube.com or end with ".youtube.com"; a bare suffix check
            // would also accept hosts such as notyoutube.com.
            if (host != "youtube.com" && !host.endsWith(".youtube.com")) return ""
            return try {
                // The asset is read again on every call, with no caching.
                c.assets.open("adblock/youtube.js").bufferedReader().readText()
            } catch (_: Exception) {
                ""
            }
        }

        override fun cosmeticCss(host: String): String {
            // Without a loaded engine no cosmetic CSS is injected.
            val eng = AbRuntime.engine
            if (eng != null) return eng.cosmeticCss(host).orEmpty()
            return ""
        }

        override fun genericSelectors(host: String): List<String> {
            val eng = AbRuntime.engine ?: return emptyList()
            // A null result from the engine is treated the same as an empty selector list.
            return eng.genericSimpleFor(host)?.toList() ?: emptyList()
        }
    }
}
