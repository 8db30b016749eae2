/*
 * Persists bookmarks and browsing history as JSON arrays in one private SharedPreferences file,
 * along with a search-engine URL. Each add reads the whole list, drops any entry with the same
 * URL, puts the new entry first, and writes the list back truncated, so the newest entries survive
 * the cap.
 */
package com.privarix.app.roles.browser

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiny SharedPreferences store for the Browser chrome's bookmarks
 * (JSON array) and history (most-recent first, capped).
 */
object BrowserStore {

    private const val PREFS = "fmd_browser60"

    data class Entry(val title: String, val url: String, val at: Long = System.currentTimeMillis())

    /**
     * Any parse failure, including corrupt stored JSON, yields an empty list instead of an error;
     * a missing field reads as an empty string or 0.
     */
    private fun read(ctx: Context, key: String): List<Entry> = try {
        val arr = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "[]") ?: "[]")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Entry(o.optString("t"), o.optString("u"), o.optLong("a"))
        }
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * The short keys t, u and a must match the ones read expects.
     */
    private fun write(ctx: Context, key: String, list: List<Entry>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("t", it.title).put("u", it.url).put("a", it.at)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, arr.toString()).apply()
    }

    fun bookmarks(c: Context) = read(c, "bm")
    fun history(c: Context) = read(c, "hist")

    fun addBookmark(c: Context, title: String, url: String) {
        val list = bookmarks(c).toMutableList()
        list.removeAll { it.url == url }
        list.add(0, Entry(title.ifBlank { url }, url))
        // take(200) keeps the 200 newest entries because new ones go to index 0; a blank title is
        // stored as the URL.
        write(c, "bm", list.take(200))
    }

    fun addHistory(c: Context, title: String, url: String) {
        // Blank and about: URLs are never recorded.
        if (url.isBlank() || url.startsWith("about:")) return
        val list = history(c).toMutableList()
        list.removeAll { it.url == url }          // dedupe → keeps latest visit on top
        list.add(0, Entry(title.ifBlank { url }, url))
        write(c, "hist", list.take(300))
    }

    /**
     * Falls back to the DuckDuckGo query URL when no engine was set.
     */
    fun searchEngine(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("engine", "https://duckduckgo.com/?q=") ?: "https://duckduckgo.com/?q="

    fun setSearchEngine(c: Context, u: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("engine", u).apply()
    }
}
