/*
 * Decides what a vertical swipe does and carries it out. run looks for a feed container through
 * findFeed and looksLikeFeed, and checks whether the accessibility focus is a slider. decide then
 * picks one route. On the feed route, video scrolls or flings the feed and schedules speakTitle to
 * read the new item's caption. A slider goes to SliderStep.adjust, and anything else runs a named
 * granularity command through Core. Only apps in FEED_PKGS can ever take the feed route.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.core.Core

/**
 * Routes a vertical swipe to a video feed, a focused slider, or granularity navigation, in that
 * order of priority.
 */
object SmartSwipe {
    /**
     * Route codes returned by decide and matched in run.
     */
    const val NAV    = 0
    const val SLIDER = 1
    const val FEED   = 2

    /**
     * Compared against the root's package by findFeed, speakTitle and looksLikeFeed. A package not
     * in this set never takes the feed route.
     */
    val FEED_PKGS = setOf(
        "com.google.android.youtube",
        "com.zhiliaoapp.musically",
        "com.ss.android.ugc.trill",
        "com.ss.android.ugc.aweme",
        "com.instagram.android"
    )

    /**
     * Breadth-first search capped at 300 nodes; only descends into nodes at least 60% of screen
     * height, plus the root itself, so small subtrees are skipped.
     */
    private fun findFeed(n: AccessibilityNodeInfo, sw: Int, sh: Int): AccessibilityNodeInfo? {
        val pkg = n.packageName?.toString() ?: return null
        // Every candidate node is judged with the root's package, because pkg is passed unchanged
        // into looksLikeFeed.
        if (pkg !in FEED_PKGS) return null
        val q = ArrayDeque<AccessibilityNodeInfo>().apply { addLast(n) }
        val r = Rect()
        var denseish = 0
        // denseish counts dequeued nodes, so at most 300 are examined even when more children are
        // waiting in the queue.
        while (q.isNotEmpty() && denseish < 300) {
            val c = q.removeFirst(); denseish++
            c.getBoundsInScreen(r)
            // Only scrollable, visible nodes are tested as feeds. Other nodes are still expanded
            // below if they are tall enough.
            if (c.isScrollable && c.isVisibleToUser) {
                // actionList can throw on a recycled node, so failure counts as no scroll action.
                val lists = runCatching {
                    c.actionList.any {
                        it.id == android.R.id.accessibilityActionScrollDown ||
                                it.id == android.R.id.accessibilityActionScrollUp
                    }
                }.getOrDefault(false)
                val gridy = lists || run {
                    val ci = c.collectionInfo
                    // Without scroll actions, a collection with several rows and at most one
                    // column counts as a vertical list.
                    ci != null && ci.rowCount > 1 && ci.columnCount <= 1 // vertical list = feed
                }
                val cls = c.className?.toString() ?: ""
                val vid = c.viewIdResourceName ?: ""
                // visible is passed as true because isVisibleToUser was already checked above.
                // Breadth-first order means the shallowest qualifying node wins.
                if (looksLikeFeed(pkg, cls, vid, true, r.width(), r.height(), sw, sh, gridy)) return c
            }
            // Example: on a 2400 px tall screen, a node's children are queued only if the node is
            // at least 1440 px tall. The root's children are always queued, whatever the root's
            // size.
            if (r.height() >= sh * 0.6f || c === n) for (i in 0 until c.childCount) c.getChild(i)?.let { q.addLast(it) }
        }
        return null
    }

    /**
     * Speaks the first visible title, caption or description node found in breadth-first order,
     * examining at most 400 nodes. It returns silently outside the feed packages or when no node
     * qualifies.
     */
    fun speakTitle(s: ReaderService) {
        val root = runCatching { s.rootInActiveWindow }.getOrNull() ?: return
        val pkg = root.packageName?.toString() ?: return
        if (pkg !in FEED_PKGS) return
        // Only the height is needed, to reject nodes that reach above or below the screen.
        val sh = s.resources.displayMetrics.heightPixels
        val q = ArrayDeque<AccessibilityNodeInfo>().apply { addLast(root) }
        val r = Rect()
        var denseish = 0
        while (q.isNotEmpty() && denseish < 400) {
            val c = q.removeFirst(); denseish++
            val rawId = c.viewIdResourceName ?: ""
            // Keeps the part after ":id/", or the whole name when there is none, so
            // "pkg:id/video_title" gives "video_title".
            val id = rawId.substringAfter(":id/", rawId).lowercase()
            if ((id.contains("title") || id.contains("caption") || id.contains("desc")) && c.isVisibleToUser) {
                c.getBoundsInScreen(r)
                val txt = (c.text ?: c.contentDescription)?.toString()?.trim().orEmpty()
                // Needs at least two characters and bounds fully within the screen height, so
                // partly offscreen titles of neighbouring items are skipped.
                if (txt.length >= 2 && r.top >= 0 && r.bottom <= sh) {
                    Core.speak(shortTitle(txt), false, false)
                    return
                }
            }
            for (i in 0 until c.childCount) c.getChild(i)?.let { q.addLast(it) }
        }
    }

    /**
     * Moves the feed one item, plays a sound event whether the scroll action or the fling was
     * used, and queues the title read for 700 ms later.
     */
    private fun video(s: ReaderService, n: AccessibilityNodeInfo,
                              forward: Boolean, sw: Int, sh: Int) {
        val act = if (forward) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        // Prefers the scroll action; if it fails or throws, falls back to a 120 ms vertical fling
        // across the middle of the screen.
        val ok = runCatching { n.performAction(act) }.getOrDefault(false)
        if (!ok) {
            val f = flingPoints(forward, sw, sh)
            val p = Path().apply { moveTo(f[0], f[1]); lineTo(f[2], f[3]) }
            // Errors from dispatchGesture are swallowed, and the sound and the title read still
            // follow.
            runCatching {
                s.dispatchGesture(
                    GestureDescription.Builder()
                        .addStroke(GestureDescription.StrokeDescription(p, 0, 120)).build(),
                    null, null
                )
            }
        }
        StallLog.note("smart swipe: scroll action ok=$ok${if (ok) "" else " (fling)"}")
        s.sounds.event(54)
        // announce the new item's title once the feed has settled
        s.main.postDelayed({ s.actions.runBlock { speakTitle(s) } }, 700)
    }

    /**
     * Feed wins over slider when both are present.
     */
    fun decide(hasFeed: Boolean, hasSlider: Boolean): Int = when {
        hasFeed   -> FEED
        hasSlider -> SLIDER
        else      -> NAV
    }

    /**
     * For a 1080x2400 screen, forward gives (540, 1728) to (540, 672), an upward swipe; backward
     * reverses it.
     */
    fun flingPoints(forward: Boolean, sw: Int, sh: Int): FloatArray {
        val w = sw / 2f; val h = sh.toFloat()
        return if (forward) floatArrayOf(w, h * 0.72f, w, h * 0.28f)
        else       floatArrayOf(w, h * 0.28f, w, h * 0.72f)
    }

    fun looksLikeFeed(
        pkg: String, cls: String, viewId: String,
        visible: Boolean, w: Int, h: Int, sw: Int, sh: Int, gridy: Boolean
    ): Boolean {
        if (pkg !in FEED_PKGS) return false
        // Non-positive screen sizes return false before any size ratio is computed.
        if (!visible || sw <= 0 || sh <= 0) return false
        // The node must cover at least 80% of screen width and 60% of height.
        if (w < sw * 0.8f || h < sh * 0.6f) return false
        // Example: "app:id/reel_viewer" becomes "reel_viewer", which contains "reel".
        val id = viewId.substringAfter(":id/", viewId).lowercase()
        val c  = cls.lowercase()
        // A matching id keyword accepts the node, except on YouTube, where only ids containing
        // "reel" or "shorts" count.
        if (FEED_ID_WORDS.any { id.contains(it) }) return pkg != YOUTUBE || (id.contains("reel") || id.contains("shorts"))
        // On YouTube and Instagram a node is a feed only through an id keyword; class names are
        // not trusted there.
        if (pkg == YOUTUBE || pkg == "com.instagram.android") return false
        // Outside YouTube and Instagram, a pager class is enough on its own. A RecyclerView also
        // needs gridy, meaning it offers scroll up/down actions or is a single-column collection
        // with several rows.
        if (c.contains("viewpager")) return true
        if (gridy && c.contains("recyclerview")) return true
        return false
    }

    fun run(s: ReaderService, up: Boolean) {
        val dm = s.resources.displayMetrics
        val root  = runCatching { s.rootInActiveWindow }.getOrNull()
        // findFeed runs only when an active root exists. A missing root means no feed, so the
        // swipe goes to the slider or navigation route.
        val feed  = root?.let { findFeed(it, dm.widthPixels, dm.heightPixels) }
        // Focus is looked up separately from the feed, but decide ignores it whenever a feed was
        // found.
        val focus = runCatching { s.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY) }.getOrNull()
        // up maps to the previous item, so video() is told forward = !up.
        when (decide(feed != null, focus != null && SliderStep.isSlider(focus))) {
            FEED -> {
                StallLog.note("smart swipe: video feed ${if (up) "previous" else "next"}")
                // feed is non-null here because decide returns FEED only when feed != null.
                video(s, feed!!, !up, dm.widthPixels, dm.heightPixels)
            }
            SLIDER -> {
                StallLog.note("smart swipe: slider ${if (up) "+" else "-"}")
                // The Boolean result of adjust is ignored because decide has already established
                // that the focus is a slider.
                SliderStep.adjust(s, if (up) +1 else -1)
            }
            else ->
                Core.runNamed(if (up) "READER_GRAN_PREV" else "READER_GRAN_NEXT")
        }
    }

    /**
     * Uses the first non-blank line, so blank input gives "". Example: for a 100-character line,
     * the first 90 characters are cut back to the last space before them, then "…" is appended.
     */
    fun shortTitle(txt: String): String {
        val firstLine = txt.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        // Longer lines are cut at the last space within 90 chars and get "…"; with no space the
        // hard 90-char cut is kept.
        return if (firstLine.length <= 90) firstLine
        else firstLine.take(90).substringBeforeLast(' ').ifEmpty { firstLine.take(90) } + "…"
    }

    /**
     * Matched as substrings of the lowercased short id, so an id such as "feed_pager_v2" also
     * matches.
     */
    private val FEED_ID_WORDS = listOf("reel", "shorts", "clips_viewer", "clips_tab", "video_pager", "feed_pager", "viewpager")

    const val YOUTUBE = "com.google.android.youtube"
}
