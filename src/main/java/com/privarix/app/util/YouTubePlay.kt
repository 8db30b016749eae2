/*
 * splitParam, putQuery and putVideoAction keep the param to one bar, turning bars in edited parts
 * into spaces so the split never shifts. play tries a link first, then an in-app search with a web
 * fallback, and only then polls the accessibility tree for a result to tap.
 */
package com.privarix.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.R
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.delay

/**
 * The YT_PLAY action. Its param packs "query|videoAction" (video title, then channel or video
 * link). Opens the YouTube app's search for the query (the web when the app is missing) and, with
 * the accessibility service on, taps the first result that names the title.
 */
object YouTubePlay {
    private const val YT_PKG = "com.google.android.youtube"
    /**
     * Polled every 400 ms, so up to fifteen checks before giving up.
     */
    private const val RESULT_WAIT_MS = 6_000L

    /**
     * Splits at the first bar only: "a | b|c" gives ("a", "b|c"), and a param with no bar gives an
     * empty second part.
     */
    fun splitParam(param: String): Pair<String, String> =
        param.substringBefore('|').trim() to (if ('|' in param) param.substringAfter('|').trim() else "")

    fun putQuery(param: String, query: String): String =
        join(query.replace("|", " "), splitParam(param).second)

    fun putVideoAction(param: String, videoAction: String): String =
        join(splitParam(param).first, videoAction.replace("|", " "))

    /**
     * An empty second part drops the bar, so "song" splits back to ("song", "").
     */
    private fun join(q: String, v: String) = if (v.isEmpty()) q else "$q|$v"

    suspend fun play(context: Context, query: String, videoAction: String): ActionOutcome {
        val q = query.trim()
        // Only an http or https second part counts as a link; anything else is added to the search
        // words.
        val link = videoAction.trim().takeIf { it.startsWith("http://") || it.startsWith("https://") }
        if (q.isEmpty() && link == null) return ActionOutcome(false, context.getString(R.string.yt_empty))
        // a video link plays as it is
        if (link != null) {
            // The YouTube app is tried first, then any app that handles the link.
            return if (start(context, Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(YT_PKG)) ||
                start(context, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
                ActionOutcome(true, context.getString(R.string.yt_playing))
            else ActionOutcome(false, context.getString(R.string.yt_not_found))
        }
        // Example: query "song" and videoAction "artist" search for "song artist"; empty parts are
        // dropped.
        val search = listOf(q, videoAction.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        val inApp = start(context, Intent(Intent.ACTION_SEARCH).setPackage(YT_PKG).putExtra("query", search))
        if (!inApp) {
            val web = Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(search))
            return if (start(context, Intent(Intent.ACTION_VIEW, web)))
                ActionOutcome(true, context.getString(R.string.yt_web))
            else ActionOutcome(false, context.getString(R.string.yt_not_found))
        }
        // Without the service the search stays open and the action reports success without
        // tapping.
        val svc = GestureAccessibilityService.instance
            ?: return ActionOutcome(true, context.getString(R.string.yt_no_service))
        val deadline = System.currentTimeMillis() + RESULT_WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            delay(400)
            val root = svc.rootInActiveWindow ?: continue
            if (root.packageName != YT_PKG) continue
            // Only q has to appear in a result; a node whose text is the whole search string is
            // passed over.
            val hit = root.findAccessibilityNodeInfosByText(q).firstOrNull { n -> n.packageName == YT_PKG && n.text?.toString() != search }
                ?: continue
            var n: AccessibilityNodeInfo? = hit
            // Climbs to the nearest clickable ancestor; the first hit ends the loop whether or not
            // the tap works.
            while (n != null && !n.isClickable) n = n.parent
            return if (n?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true)
                ActionOutcome(true, context.getString(R.string.yt_playing))
            else ActionOutcome(false, context.getString(R.string.yt_tap_failed))
        }
        return ActionOutcome(false, context.getString(R.string.yt_not_found))
    }

    /**
     * Only a missing handler or a SecurityException gives false; other exceptions propagate to the
     * caller.
     */
    private fun start(context: Context, i: Intent): Boolean = try {
        context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (_: ActivityNotFoundException) { false } catch (_: SecurityException) { false }
}
