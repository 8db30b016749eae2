package com.privarix.app.lightning

import java.net.URLDecoder
import java.net.URLEncoder

object LtWebSearch {

    data class Hit(val title: String, val snippet: String, val url: String)

    /**
     * Tags are removed before entities are decoded, so an escaped "&lt;b&gt;" stays as text
     * instead of being stripped.
     */
    private fun clean(s: String): String = s.replace(Regex("<[^>]+>"), "")
        .replace("&amp;", "&").replace("&quot;", "\"")
        .replace("&#x27;", "'").replace("&lt;", "<").replace("&gt;", ">").trim()

    /** Parse DuckDuckGo's HTML results page into at most [max] hits. */
    fun parse(html: String, max: Int = 5): List<Hit> {
        val hits = mutableListOf<Hit>()
        /**
         * The lazy groups pair each title link with the next snippet; a result without a snippet
         * takes the following one's.
         */
        val rx = Regex(
            """<a[^>]+class="result__a"[^>]*href="([^"]+)"[^>]*>(.*?)</a>[\s\S]*?class="result__snippet"[^>]*>(.*?)</a>"""
        )
        for (m in rx.findAll(html)) {
            var href = m.groupValues[1]
            // DuckDuckGo links go through a redirect whose uddg parameter holds the encoded
            // target; without it the href is kept as is.
            val uddg = Regex("""uddg=([^&]+)""").find(href)
            if (uddg != null) href = URLDecoder.decode(uddg.groupValues[1], "UTF-8")
            hits += Hit(clean(m.groupValues[2]), clean(m.groupValues[3]), href)
            // Stops once max hits are collected; max of zero still yields one hit.
            if (hits.size >= max) break
        }
        return hits
    }

    /** One search; a non-2xx response yields an empty list. */
    fun search(
        q: String,
        http: (String, String, Map<String, String>, String?) -> LtHttp.Resp = LtHttp::request,
    ): List<Hit> {
        val r = http(
            "https://html.duckduckgo.com/html/?q=" + URLEncoder.encode(q, "UTF-8"),
            "GET",
            mapOf(
                "User-Agent" to "Mozilla/5.0 (Linux; Android 14) ExampleApp",
                "Accept-Language" to "ar,en;q=0.8",
            ),
            null,
        )
        // Errors from the transport itself are not caught here and reach the caller.
        return if (r.code in 200..299) parse(r.body) else emptyList()
    }
}
