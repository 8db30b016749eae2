package com.privarix.app.roles.browser

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import com.privarix.app.roles.browser.ab.AbRuntime
import com.bralavan.screenreader.service.StringArgRunnable
import java.net.InetAddress

/**
 * Minimal {@link CustomTabsService}: warmup preloads the ad-block engine and
 * WebView, mayLaunchUrl pre-resolves the target host, and the optional session
 * features (visuals, post messages, relationships, files) are declined.
 */
class MaxCustomTabsService : CustomTabsService() {

    /**
     * Warmup arrives on a binder thread, so the heavy work is handed off and the call returns true
     * at once.
     */
    public override fun warmup(flags: Long): Boolean {
        // Start loading the ad-block engine in the background.
        AbRuntime.loadAsync(applicationContext)
        // Initialise WebView on the main thread, off the binder thread.
        Handler(Looper.getMainLooper()).post {
            try {
                // Fetching the default user agent forces WebView to initialise. Failures are
                // ignored because this is only a preload step.
                WebSettings.getDefaultUserAgent(applicationContext)
            } catch (_: Throwable) {
            }
        }
        return true
    }

    public override fun mayLaunchUrl(
        sessionToken: CustomTabsSessionToken,
        originUrl: Uri?,
        originExtras: Bundle?,
        possiblePrefetches: List<Bundle>?,
    ): Boolean {
        // Warm DNS for the likely target host.
        // It runs on a fresh thread only to warm the system DNS cache without blocking the binder thread.
        originUrl?.host?.let { host ->
            Thread(StringArgRunnable(host, 2), "fmd-ct-dns").start()
        }
        return true
    }

    companion object {
        /** The lookup result is discarded. */
        @JvmStatic
        fun runMayLaunch(host: String) {
            try {
                InetAddress.getAllByName(host)
            } catch (_: Exception) {
            }
        }
    }

    public override fun newSession(sessionToken: CustomTabsSessionToken): Boolean = true

    public override fun cleanUpSession(sessionToken: CustomTabsSessionToken): Boolean = true

    public override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?): Boolean = false

    public override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri): Boolean = false

    /**
     * -1 means the message was not handled, which matches the declined post-message channel.
     */
    public override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?): Int = -1

    public override fun validateRelationship(
        sessionToken: CustomTabsSessionToken,
        originRelation: Int,
        origin: Uri,
        extras: Bundle?,
    ): Boolean = false

    public override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?): Boolean = false

    public override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
}
