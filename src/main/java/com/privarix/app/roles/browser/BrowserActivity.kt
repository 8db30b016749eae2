/*
 * Builds the browser screen in code and keeps its pages as a list of WebViews, showing one at a
 * time in a frame. Typed text, incoming intents and menu choices all pass through toUrl and load
 * to reach the shown page. PageClient watches every page: links with other schemes go to other
 * apps, and blocked subresources get empty replies. Finished pages get a history entry, block
 * totals and injected hiding styles and scripts. pageBlocked resets at each load and page start
 * and is spoken by announceHook. Dialog menus pass their clicks to the companion's static
 * handlers, which call back into the activity.
 */
package com.privarix.app.roles.browser

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.roles.browser.ab.AbRuntime
import com.privarix.app.roles.browser.ab.AbUpdateJob
import com.privarix.app.util.SayOnce
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The in-app browser (browser role): WebView pages in tabs, an address bar that also searches,
 * bookmarks and history, downloads (APKs inside the app, other files through the system's
 * DownloadManager), and ad blocking of requests and popups through [BrowserBlocker].
 * [CustomTabActivity] is the same screen in custom-tab mode: one page, no tabs, and back leaves.
 */
open class BrowserActivity : AppCompatActivity() {
    /**
     * A subclass returns true to get custom-tab behaviour. The menu button is then left out, and
     * new-page requests load in the one existing page.
     */
    open val customTab: Boolean get() = false

    /**
     * Atomic because the request interceptor runs on a WebView background thread while the main
     * thread resets and reads the count.
     */
    val pageBlocked = AtomicInteger(0)
    /**
     * The shown page's host. Request blocking and the site allowlist are checked against it.
     */
    var pageHost: String? = null
    lateinit var progress: ProgressBar
    lateinit var dlProgress: ProgressBar
    lateinit var titleView: TextView
    lateinit var announcer: PageAnnouncer
    private lateinit var address: EditText
    private lateinit var frame: FrameLayout
    /**
     * The list is non-empty from onCreate until the last tab closes, which finishes the activity.
     * The web getter depends on this.
     */
    private val tabs = ArrayList<WebView>()
    private var tab = 0
    private var dlReceiver: DownloadDoneReceiver? = null

    /** The page now shown. */
    val web: WebView get() = tabs[tab]

    /**
     * newTab runs last because show and load need the frame and the address field to exist
     * already.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.fmd_browser_title)
        AbRuntime.loadAsync(this)
        AbUpdateJob.schedule(this)
        // The announcer posts to the main looper, so its speech reaches the views on the UI
        // thread.
        announcer = PageAnnouncer(Handler(Looper.getMainLooper()), AnnouncerHookFunction(this))

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        titleView = TextView(this).apply { setPadding(16, 8, 16, 0); setText(R.string.fmd_browser_title) }
        root.addView(titleView)
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        bar.addView(Button(this).apply {
            setText(R.string.fmd_browser_back)
            contentDescription = getString(R.string.fmd_browser_back_cd)
            // Goes back within the page but never leaves the screen. Only the system back action
            // finishes the activity.
            setOnClickListener { if (web.canGoBack()) web.goBack() }
        })
        address = EditText(this).apply {
            setHint(R.string.fmd_browser_address_hint)
            contentDescription = getString(R.string.fmd_browser_address_cd)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_GO
            // Any editor action loads the text, and returning true consumes the event.
            setOnEditorActionListener { _, _, _ -> go(text.toString()); true }
        }
        root.addView(address)
        bar.addView(Button(this).apply {
            setText(R.string.fmd_browser_go)
            setOnClickListener { go(address.text.toString()) }
        })
        bar.addView(Button(this).apply {
            setText(R.string.fmd_browser_site_menu)
            setOnClickListener { v -> onSiteMenuButtonClick(this@BrowserActivity, v) }
        })
        if (!customTab) bar.addView(Button(this).apply {
            setText(R.string.fmd_browser_menu)
            contentDescription = getString(R.string.fmd_browser_menu_cd)
            setOnClickListener { showMenu() }
        })
        // Width 0 with weight 1 gives every button in the bar the same share of the row.
        for (i in 0 until bar.childCount) bar.getChildAt(i).layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        root.addView(bar)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            accessibilityDelegate = ProgressAccessibilityDelegate(this)
        }
        root.addView(progress)
        dlProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            accessibilityDelegate = ProgressAccessibilityDelegate(this)
        }
        root.addView(dlProgress)
        frame = FrameLayout(this)
        // Height 0 with weight 1 lets the page frame fill what the bars above leave.
        root.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back leaves the whole screen when the shown page has no history; other tabs are
                // not consulted.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
        dlReceiver = DownloadDoneReceiver(this).also {
            val f = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // From API 33 the flags overload is used. It is given RECEIVER_EXPORTED because the
            // completion broadcast comes from the download service's own process.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(it, f, RECEIVER_EXPORTED)
            else registerReceiver(it, f)
        }
        // A null URL still opens an empty first tab, so web is always usable.
        newTab(urlOf(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that carry neither a link nor a search text are ignored.
        val url = urlOf(intent) ?: return
        // A link from another app opens in a page of its own; a custom tab reuses its one page.
        if (customTab) load(url) else openInNewPage(url)
    }

    override fun onDestroy() {
        dlReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        announcer.cancel()
        // Each WebView is destroyed separately, so one failure does not stop the others.
        tabs.forEach { try { it.destroy() } catch (_: Exception) {} }
        tabs.clear()
        super.onDestroy()
    }

    /** The page an intent asks for: a link, or a web search. */
    private fun urlOf(i: Intent?): String? {
        i ?: return null
        // A non-blank data URI wins, then a search query, then shared text.
        i.dataString?.takeIf { it.isNotBlank() }?.let { return it }
        val q = i.getStringExtra(SearchManager.QUERY) ?: i.getStringExtra(Intent.EXTRA_TEXT)
        return q?.takeIf { it.isNotBlank() }?.let { toUrl(it) }
    }

    /** A typed address as a URL: a link as it is, a bare host with https, anything else a search. */
    fun toUrl(typed: String): String {
        val t = typed.trim()
        if (t.contains("://") || t.startsWith("about:") || t.startsWith("file:")) return t
        if (!t.contains(' ') && t.contains('.') && URLUtil.isValidUrl("https://$t")) return "https://$t"
        return BrowserStore.searchEngine(this) + Uri.encode(t)
    }

    private fun go(typed: String) {
        if (typed.isBlank()) return
        load(toUrl(typed))
    }

    fun load(url: String) {
        // Resets the count here too, so a new load does not inherit the previous page's blocked
        // total.
        pageBlocked.set(0)
        address.setText(url)
        web.loadUrl(url)
    }

    /** Opens [url] in a new page (tab); a custom tab loads it in its own page instead. */
    fun openInNewPage(url: String) {
        if (customTab) { load(url); return }
        newTab(url)
    }

    /**
     * setSupportMultipleWindows(true) makes WebView ask its chrome client to create pages opened
     * in new windows, instead of loading them in this page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun newTab(url: String?) {
        val w = WebView(this)
        w.contentDescription = getString(R.string.fmd_browser_webview_cd)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.setSupportMultipleWindows(true)
        w.webViewClient = PageClient()
        w.webChromeClient = BrowserChromeClient(this)
        w.setDownloadListener { u, ua, disposition, mime, _ -> download(u, ua, disposition, mime) }
        tabs.add(w)
        // The new tab is shown before loading so that load, which goes through web, acts on it.
        show(tabs.size - 1)
        if (url != null) load(url)
    }

    private fun show(i: Int) {
        // The index is clamped to the list's range.
        tab = i.coerceIn(0, tabs.size - 1)
        frame.removeAllViews()
        frame.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        address.setText(web.url.orEmpty())
        pageHost = web.url?.let { Uri.parse(it).host }
    }

    private fun closeTab() {
        // After a close the same index is shown, which is the next tab, or the previous one if the
        // last was closed. For example, closing tab 2 of 3 shows tab 1.
        val w = tabs.removeAt(tab)
        try { w.destroy() } catch (_: Exception) {}
        if (tabs.isEmpty()) { finish(); return }
        show(tab.coerceAtMost(tabs.size - 1))
    }

    /** The page's title, else its address. */
    fun currentTitle(): String = web.title?.takeIf { it.isNotBlank() } ?: web.url.orEmpty()

    fun say(text: String) { SayOnce.say(frame, text) }

    /** The announcer's speech: the page's name, and how many requests were blocked on it. */
    fun announceHook(text: String) {
        val n = pageBlocked.get()
        // Without blocked requests only the page text is spoken. Otherwise the blocked message and
        // the count are appended.
        say(if (n > 0) text + ". " + getString(R.string.fmd_browser_blocked_say) + " " + n else text)
    }

    inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            val scheme = url.scheme.orEmpty()
            // Returning false lets WebView load web, about and file links itself.
            if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "file") return false
            // tel:, mailto:, intent: and app links go to the app that handles them.
            try {
                val i = if (scheme == "intent") Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                    else Intent(Intent.ACTION_VIEW, url)
                // Clears the component and selector and adds the browsable category, so the system
                // resolves the link by its action, data and category alone.
                i.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null)
                i.selector = null
                startActivity(i)
            } catch (_: Exception) {
                say(getString(R.string.fmd_browser_no_other))
            }
            // Returns true even when no app handled the link, so WebView never tries to load the
            // other scheme.
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val host = pageHost.orEmpty()
            // The page itself is never blocked, only what it loads.
            if (request.isForMainFrame) return null
            if (!AdBlock.enabled(this@BrowserActivity) || AdBlock.isSiteAllowed(this@BrowserActivity, host)) return null
            if (!BrowserBlocker.get(this@BrowserActivity).shouldBlock(url, host, typeOf(url, request))) return null
            pageBlocked.incrementAndGet()
            AbRuntime.pageBlocked.incrementAndGet()
            // A blocked request gets an empty plain-text body. It is counted both for this page
            // and in the runtime totals.
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Events from tabs that are not shown are ignored, so they cannot change the address
            // bar, the title or the count.
            if (view !== web) return
            pageBlocked.set(0)
            pageHost = Uri.parse(url).host?.lowercase()
            address.setText(url)
            announcer.onStarted()
            titleView.text = getString(R.string.fmd_browser_loading)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // History and totals are recorded for every tab, but the announcer only hears about
            // the shown one.
            BrowserStore.addHistory(this@BrowserActivity, view.title.orEmpty(), url)
            AbRuntime.addTotal(this@BrowserActivity, pageBlocked.get())
            val host = Uri.parse(url).host?.lowercase().orEmpty()
            if (AdBlock.enabled(this@BrowserActivity) && !AdBlock.isSiteAllowed(this@BrowserActivity, host)) {
                val blocker = BrowserBlocker.get(this@BrowserActivity)
                // Each generic selector becomes a hiding rule; for example, ".ad" becomes
                // ".ad{display:none!important}".
                val css = (listOf(blocker.cosmeticCss(host)) +
                    blocker.genericSelectors(host).map { "$it{display:none!important}" }).joinToString("\n").trim()
                // JSONObject.quote produces an escaped string that is also a valid JavaScript
                // literal, so quotes and newlines in the CSS cannot break the script.
                if (css.isNotEmpty()) view.evaluateJavascript(
                    "(function(){var s=document.createElement('style');s.textContent=" +
                        org.json.JSONObject.quote(css) + ";document.documentElement.appendChild(s);})()", null)
                val js = blocker.scriptlets(host)
                if (js.isNotEmpty()) view.evaluateJavascript(js, null)
            }
            if (view === web) announcer.onSettling(PageFinishedTitle(this@BrowserActivity))
        }
    }

    /**
     * Checks run in order and the first match wins. The path is lowercased and excludes the query,
     * so "/x/App.JS?v=1" counts as a script and "/logo.PNG" as an image. Subframes fall to
     * TYPE_FRAME only through an HTML Accept header.
     */
    private fun typeOf(url: String, request: WebResourceRequest): Int {
        val accept = request.requestHeaders?.get("Accept").orEmpty()
        val path = Uri.parse(url).path.orEmpty().lowercase()
        return when {
            path.endsWith(".js") -> BrowserBlocker.TYPE_SCRIPT
            path.endsWith(".css") || accept.startsWith("text/css") -> BrowserBlocker.TYPE_CSS
            accept.startsWith("image/") || Regex("\\.(png|jpe?g|gif|webp|svg|ico)$").containsMatchIn(path) -> BrowserBlocker.TYPE_IMAGE
            Regex("\\.(woff2?|ttf|otf)$").containsMatchIn(path) -> BrowserBlocker.TYPE_FONT
            Regex("\\.(mp4|webm|mp3|m3u8|ogg)$").containsMatchIn(path) -> BrowserBlocker.TYPE_MEDIA
            accept.startsWith("text/html") -> BrowserBlocker.TYPE_FRAME
            else -> BrowserBlocker.TYPE_OTHER
        }
    }

    // ── Downloads ───────────────────────────────────────────────────────
    private fun download(url: String, userAgent: String?, disposition: String?, mime: String?) {
        // APKs take their own path with on-screen progress; every other file goes through
        // downloadFile.
        if (BrowserDownloads.isApk(url, mime, disposition)) {
            BrowserDownloads.downloadApk(this, url, userAgent, disposition, mime, DownloadUi(this))
            return
        }
        val r = BrowserDownloads.downloadFile(this, url, userAgent, disposition, mime)
        // A null result speaks the failure message. Otherwise the second part of the result
        // follows the started message.
        say(if (r != null) getString(R.string.fmd_browser_download_started) + " " + r.second
            else getString(R.string.fmd_browser_download_fail))
    }

    /** A finished APK: the installer when the app may install, else the setting that allows it. */
    fun tryInstall(file: File) {
        // runOnUiThread lets callers on any thread show the installer or the dialog.
        runOnUiThread {
            try {
                if (BrowserDownloads.canInstall(this)) startActivity(BrowserDownloads.installIntent(this, file))
                else AlertDialog.Builder(this).setMessage(R.string.fmd_dl_allow_unknown)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        try { startActivity(BrowserDownloads.unknownSourcesIntent(this)) } catch (_: Exception) {}
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()
            } catch (_: Exception) {
                say(getString(R.string.fmd_dl_no_app))
            }
        }
    }

    fun openDownload(item: BrowserDownloads.Item) {
        val i = BrowserDownloads.openIntent(this, item)
        if (i == null) { say(getString(R.string.fmd_dl_missing)); return }
        // An item whose intent cannot be built counts as missing. An intent no app can handle gets
        // the no-app message.
        try { startActivity(i) } catch (_: ActivityNotFoundException) { say(getString(R.string.fmd_dl_no_app)) }
    }

    // ── Menus ───────────────────────────────────────────────────────────
    private fun entry(id: String, label: Int, action: () -> Unit, enabled: Boolean = true) =
        SiteMenuEntry(id, getString(label), enabled, action)

    /**
     * Every main-menu entry keeps the default enabled value, so each one runs when picked.
     */
    private fun showMenu() {
        val items = listOf(
            entry("new_tab", R.string.fmd_browser_new_tab, { newTab(null) }),
            entry("tabs", R.string.fmd_browser_tabs, { showTabs() }),
            entry("close_tab", R.string.fmd_browser_close_tab, { confirmCloseTab() }),
            entry("reload", R.string.fmd_browser_reload, { web.reload() }),
            entry("forward", R.string.fmd_browser_forward, { if (web.canGoForward()) web.goForward() }),
            entry("bookmarks", R.string.fmd_browser_bookmarks, { showBookmarks() }),
            entry("history", R.string.fmd_browser_history, { showHistory() }),
            entry("downloads", R.string.fmd_dl_title, { showDownloads() }),
            entry("engine", R.string.fmd_browser_engine, { showEngines() }),
            entry("adblock", R.string.fmd_browser_adblock_toggle, { toggleAdBlock() }),
        )
        AlertDialog.Builder(this).setTitle(R.string.fmd_browser_menu)
            .setItems(items.map { it.label }.toTypedArray(), BrowserItemsClickListener(items, 0)).show()
    }

    /** What the site menu offers for the page now shown. */
    fun siteMenu(): List<SiteMenuEntry> {
        val url = web.url.orEmpty()
        val host = pageHost.orEmpty()
        return listOf(
            entry("bookmark", R.string.fmd_browser_bookmark, {
                BrowserStore.addBookmark(this, currentTitle(), url)
                say(getString(R.string.fmd_browser_bookmark_saved))
            }, url.isNotEmpty()),
            entry("allow_site", R.string.fmd_browser_allow_site, {
                AdBlock.allowSite(this, host)
                say(getString(R.string.fmd_browser_site_allowed))
                // Reloads so the resources blocked before the site was allowed now load.
                web.reload()
            }, host.isNotEmpty() && !AdBlock.isSiteAllowed(this, host)),
            entry("share", R.string.fmd_browser_share, {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, url), null))
            }, url.isNotEmpty()),
            entry("other_app", R.string.fmd_browser_open_other_app, { openElsewhere(url) }, url.isNotEmpty()),
        )
    }

    /** Offers the link to the other browsers on the phone. */
    private fun openElsewhere(url: String) {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // This app is left out of the check, but the chooser is still given the plain view intent.
        val others = packageManager.queryIntentActivities(view, 0).filter { it.activityInfo.packageName != packageName }
        if (others.isEmpty()) { say(getString(R.string.fmd_browser_no_other)); return }
        startActivity(Intent.createChooser(view, getString(R.string.fmd_browser_open_external)))
    }

    private fun showTabs() {
        // Tabs are numbered from 1 in list order, so the picked row index is also the tab's index.
        val names = tabs.mapIndexed { i, w ->
            getString(R.string.fmd_browser_tab_n) + " " + (i + 1) + ": " + (w.title?.takeIf { it.isNotBlank() } ?: w.url.orEmpty())
        }
        AlertDialog.Builder(this).setTitle(R.string.fmd_browser_tabs)
            .setItems(names.toTypedArray(), BrowserActivityClickListener(this, 0)).show()
    }

    private fun confirmCloseTab() {
        AlertDialog.Builder(this).setMessage(R.string.fmd_browser_close_tab)
            .setPositiveButton(android.R.string.ok, BrowserActivityClickListener(this, 1))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun showEngines() {
        // If the saved prefix matches none of the engines, the index is -1 and no row is checked.
        val cur = ENGINES.indexOfFirst { it.second == BrowserStore.searchEngine(this) }
        AlertDialog.Builder(this).setTitle(R.string.fmd_browser_engine)
            .setSingleChoiceItems(ENGINES.map { it.first }.toTypedArray(), cur, BrowserActivityClickListener(this, 2))
            .show()
    }

    private fun toggleAdBlock() {
        // The new state applies to requests from now on; the shown page is not reloaded.
        val on = !AdBlock.enabled(this)
        AdBlock.setEnabled(this, on)
        say(getString(if (on) R.string.fmd_browser_adblock_on else R.string.fmd_browser_adblock_off))
    }

    private fun showBookmarks() = showEntries(R.string.fmd_browser_bookmarks, BrowserStore.bookmarks(this))
    private fun showHistory() = showEntries(R.string.fmd_browser_history, BrowserStore.history(this))

    private fun showEntries(title: Int, list: List<BrowserStore.Entry>) {
        val b = AlertDialog.Builder(this).setTitle(title)
        // An empty list shows a message and no rows to pick.
        if (list.isEmpty()) b.setMessage(R.string.fmd_browser_empty)
        else b.setItems(list.map { it.title }.toTypedArray(), BrowserItemsActivityClickListener(this, list, 1))
        b.show()
    }

    private fun showDownloads() {
        val list = BrowserDownloads.list(this)
        val b = AlertDialog.Builder(this).setTitle(R.string.fmd_dl_title)
        if (list.isEmpty()) b.setMessage(R.string.fmd_dl_empty)
        else b.setItems(list.map {
            // Each row names the file and says whether it is done or still running.
            it.name + " – " + getString(if (it.done) R.string.fmd_dl_row_done else R.string.fmd_dl_row_running)
        }.toTypedArray(), BrowserItemsActivityClickListener(this, list, 0))
        b.show()
    }

    companion object {
        /** Search engines: name and query prefix. */
        val ENGINES = listOf(
            "DuckDuckGo" to "https://duckduckgo.com/?q=",
            "Google" to "https://www.google.com/search?q=",
            "Bing" to "https://www.bing.com/search?q=",
            "Startpage" to "https://www.startpage.com/do/search?q=",
        )

        @JvmStatic fun onTabChosen(a: BrowserActivity, di: DialogInterface, which: Int) {
            // which is a tab index, since the tab dialog lists the tabs in order.
            a.show(which)
        }

        @JvmStatic fun onTabClosedConfirm(a: BrowserActivity, di: DialogInterface, which: Int) {
            a.closeTab()
        }

        @JvmStatic fun onEngineChosen(a: BrowserActivity, di: DialogInterface, which: Int) {
            BrowserStore.setSearchEngine(a, ENGINES[which].second)
            a.say(a.getString(R.string.fmd_browser_engine_saved) + " " + ENGINES[which].first)
            // Dismissed here because a single-choice dialog stays open after a pick.
            di.dismiss()
        }

        @JvmStatic fun onDownloadItemClick(a: BrowserActivity, items: List<*>, di: DialogInterface, which: Int) {
            // The dialog rows were built from this same list in order, so which indexes it
            // directly.
            a.openDownload(items[which] as BrowserDownloads.Item)
        }

        @JvmStatic fun onHistoryItemClick(a: BrowserActivity, items: List<*>, di: DialogInterface, which: Int) {
            a.load((items[which] as BrowserStore.Entry).url)
        }

        @JvmStatic fun onMenuEntryClick(items: List<*>, di: DialogInterface, which: Int) {
            (items[which] as SiteMenuEntry).action()
        }

        /** A site menu entry that does not apply to the page does nothing. */
        @JvmStatic fun onSiteMenuItemClick(items: List<*>, di: DialogInterface, which: Int) {
            val e = items[which] as SiteMenuEntry
            if (e.enabled) e.action()
        }

        /**
         * Builds the menu fresh at each press, so the enabled flags match the page shown then.
         * Disabled entries are marked with a trailing dash.
         */
        @JvmStatic fun onSiteMenuButtonClick(a: BrowserActivity, view: View) {
            val items = a.siteMenu()
            AlertDialog.Builder(a).setTitle(R.string.fmd_browser_site_menu)
                .setItems(items.map { if (it.enabled) it.label else it.label + " –" }.toTypedArray(),
                    BrowserItemsClickListener(items, 1)).show()
        }
    }
}
