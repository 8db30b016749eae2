/*
 * Plays a YouTube video from a request by opening the app's search and clicking the first result
 * that looks like a video, or opens a web search page when the app is missing. play splits the
 * parameter, launches the search through the caller's start callback, then polls the accessibility
 * tree. first gathers YouTube windows, and walk collects clickable rows whose text passes
 * looksLikeVideo. looksLikeVideo reads its patterns from a key=value raw resource that lookupVocab
 * loads once and caches in vocab. play sleeps and polls for up to about 13 seconds, blocking its
 * calling thread for that long.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.app.SearchManager
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern

/** YouTube: best-effort, no login / API key. Click first looks-like-a-video row. */
object YouTube {
    const val YT = "com.google.android.youtube"
    private var vocab: Map<String, String>? = null

    /**
     * Falls back to rootInActiveWindow when the windows list is empty or reading it throws.
     * Returns null when no root belongs to YT, and otherwise the candidate with the smallest top
     * coordinate, i.e. highest on screen.
     */
    private fun first(service: AccessibilityService): AccessibilityNodeInfo? {
        val roots = try {
            service.windows.mapNotNull { it.root }
        } catch (e: Exception) { emptyList() }
        val list = roots.ifEmpty { listOf(service.rootInActiveWindow) }
        val yt = list.firstOrNull { it?.packageName?.toString() == YT } ?: return null
        val out = mutableListOf<Pair<Int, AccessibilityNodeInfo>>()
        walk(service, Rect(), out, yt, 0)
        return out.minByOrNull { it.first }?.second
    }

    /**
     * Depth-first walk that stops below depth 40. One scratch Rect is reused for every bounds
     * read, so out keeps only the top values, never the rects.
     */
    private fun walk(
        service: AccessibilityService,
        scratch: Rect,
        out: MutableList<Pair<Int, AccessibilityNodeInfo>>,
        n: AccessibilityNodeInfo?,
        depth: Int
    ) {
        if (n == null || depth > 40) return
        if (n.isVisibleToUser) {
            val text = (n.contentDescription ?: n.text ?: "").toString()
            if (looksLikeVideo(service, text)) {
                var t: AccessibilityNodeInfo? = n
                var up = 0
                // Climbs at most four parents to reach a clickable ancestor, because the matching
                // text may sit on a non-clickable child of the row.
                while (t != null && !t.isClickable && up < 4) {
                    t = t.parent; up++
                }
                if (t?.isClickable == true) {
                    t.getBoundsInScreen(scratch)
                    // Rows 80 px tall or shorter are skipped.
                    if (scratch.height() > 80) out.add(scratch.top to t)
                }
            }
        }
        var i = 0
        while (i < n.childCount) {
            walk(service, scratch, out, n.getChild(i), depth + 1)
            i++
        }
    }

    private fun looksLikeVideo(service: AccessibilityService, text: String): Boolean {
        val t = text.lowercase(Locale.ROOT)
        // Texts shorter than 12 characters never count as videos.
        if (t.length < 12) return false
        // A match on the "yv0" pattern rules the text out.
        val yv0 = Pattern.compile(lookupVocab(service, "yv0")).matcher(t).find()
        if (yv0) return false
        // A duration such as "3:45" or "1:02:03" is enough, as is a yv1 match; a yv2 match counts
        // only when the text is longer than 25 characters.
        return ServiceUtils.matchesRegex("\\b\\d{1,2}:\\d{2}(:\\d{2})?\\b", "compile(...)", t) ||
                Pattern.compile(lookupVocab(service, "yv1")).matcher(t).find() ||
                (Pattern.compile(lookupVocab(service, "yv2")).matcher(t).find() && t.length > 25)
    }

    private fun lookupVocab(service: AccessibilityService, key: String): String {
        var map = vocab
        if (map == null) {
            // Lines that are blank, start with #, or lack '=' are dropped. The key is the text
            // before the first '=' and the value is everything after it; a later duplicate key
            // replaces an earlier one.
            map = service.resources.openRawResource(R.raw.yt_vocab).bufferedReader()
                .useLines { lines ->
                    lines
                        .filter { it.isNotBlank() && !it.startsWith("#") && '=' in it }
                        .associate { it.substringBefore('=') to it.substringAfter('=') }
                }
            vocab = map
        }
        // A missing key returns the key itself, which is then compiled as the pattern.
        return map[key] ?: key
    }

    /**
     * Auto-play YouTube. Returns a spoken confirmation.
     */
    @Throws(UnsupportedEncodingException::class, InterruptedException::class)
    fun play(svc: AccessibilityService, param: String, start: (Intent) -> Unit): String {
        val (query, videoHint) = split(param)
        // For "lofi | live" the query is "lofi", the hint is "live", and composed is "lofi live";
        // empty parts are dropped, so no stray space appears.
        val composed = listOf(query, videoHint).filter { it.isNotEmpty() }.joinToString(" ")

        if (svc.packageManager.getLaunchIntentForPackage(YT) != null) {
            start(Intent(Intent.ACTION_SEARCH).setPackage(YT)
                .putExtra(SearchManager.QUERY, composed).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

            // With a blank query the search screen still opens, but no polling happens and the
            // yt_type prompt is returned.
            if (composed.isBlank()) return svc.getString(R.string.yt_type)

            // Waits 1.2 s, then polls every 400 ms until 12 s have passed.
            Thread.sleep(1200)
            val deadline = SystemClock.elapsedRealtime() + 12_000
            var enterSent = false
            while (SystemClock.elapsedRealtime() < deadline) {
                val hit = first(svc)
                if (hit != null) {
                    // The first time a candidate appears, the loop waits another 500 ms and
                    // rescans instead of clicking, so the click goes to a row found on a later
                    // pass.
                    if (!enterSent) {
                        Thread.sleep(500)
                        enterSent = true
                        continue
                    }
                    val label = (hit.contentDescription ?: hit.text ?: "").toString()
                    val ok = hit.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                    return if (ok)
                        svc.getString(
                            R.string.fsrx_yt_playing,
                            label.substringBefore(" - ").take(80).ifBlank { composed }
                        )
                    else
                        svc.getString(R.string.fsrx_yt_not_found, composed)
                }
                Thread.sleep(400)
            }
            return svc.getString(R.string.fsrx_yt_not_found, composed)
        }

        // URLEncoder uses form encoding, so "lofi live" becomes "lofi+live" in the query string.
        val q = URLEncoder.encode(composed, "UTF-8")
        start(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/results?search_query=$q")
            )
        )
        return svc.getString(R.string.fsrx_yt_web, composed)
    }

    fun split(p: String): Pair<String, String> {
        // Splits on the first '|' only, so "a|b|c" gives ("a", "b|c"); input without '|' gives an
        // empty hint.
        val raw = p.split('|', limit = 2)
        return Pair(raw[0].trim(), raw.getOrNull(1)?.trim().orEmpty())
    }
}
