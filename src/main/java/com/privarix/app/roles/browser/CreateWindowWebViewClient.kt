package com.privarix.app.roles.browser

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class CreateWindowWebViewClient(private val activity: BrowserActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url?.toString().orEmpty()
        // With ad blocking on, a popup whose URL the blocklist rejects is dropped;
        // any other URL opens in a new page.
        if (AdBlock.enabled(activity) &&
            BrowserBlocker.get(activity).popupBlocked(url, activity.pageHost.orEmpty())
        ) {
            activity.pageBlocked.incrementAndGet()
            // This WebView only receives the popup URL; it is destroyed on every path.
            view.destroy()
            return true
        }
        // An empty URL opens nothing.
        if (url.isNotEmpty()) activity.openInNewPage(url)
        view.destroy()
        // Returning true keeps the popup WebView from loading the URL itself.
        return true
    }
}
