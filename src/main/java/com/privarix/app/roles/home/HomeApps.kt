package com.privarix.app.roles.home

import com.privarix.app.sched.SchedParse
import java.text.Collator
import java.util.Locale

/**
 * App-list model for Home: encodes and decodes the cached app list and
 * builds the grid rows.
 */
object HomeApps {

    /** A launchable app entry. */
    data class App(val pkg: String, val cls: String, val label: String)

    /** Special trailing rows; 0 means an ordinary app row. */
    const val SETTINGS = 1
    const val ORIGINAL = 2
    const val EMPTY = 3
    data class Row(val id: Long, val app: App?, val fav: Boolean = false, val special: Int = 0)

    /**
     * Row id derived from the hash of "pkg/cls", shifted left; the low bit
     * marks the favourite copy of the app.
     */
    private fun rowId(a: App, fav: Boolean): Long {
        val base = ("${a.pkg}/${a.cls}").hashCode().toLong()
        return (base shl 1) or (if (fav) 1L else 0L)
    }

    private fun normQ(s: String): String = SchedParse.norm(s)
    private fun isFav(favs: Set<String>, a: App): Boolean =
        a.pkg + "/" + a.cls in favs || a.pkg in favs

    /** One app per line, fields separated by tabs; lines that are not
     *  exactly three fields with a non-empty package are skipped. */
    fun decode(s: String?): List<App> =
        (s ?: "").split('\n').mapNotNull { line ->
            val p = line.split('\t')
            if (p.size == 3 && p[0].isNotEmpty()) App(p[0], p[1], p[2]) else null
        }

    /** Newlines and tabs in the label are turned into spaces on write so the
        fields stay intact. */
    fun encode(list: List<App>): String = list.joinToString("\n") {
        "${it.pkg}\t${it.cls}\t${it.label.replace('\n', ' ').replace('\t', ' ')}"
    }

    /** Grid model: apps filtered by the query (label or package), sorted by
     *  label with the locale's collator, favourites first. An empty search
     *  result gets an EMPTY row; without a query the SETTINGS and ORIGINAL
     *  rows are appended. */
    fun rows(apps: List<App>, favs: Set<String>, query: String, locale: Locale): List<Row> {
        val col = Collator.getInstance(locale)
        col.strength = Collator.PRIMARY
        val q = normQ(query.trim())
        val shown = apps
            .asSequence()
            .filterNot { it.pkg.startsWith("com.privarix.sr.r") }
            .distinctBy { "${it.pkg}/${it.cls}" }
            .filter { q.isEmpty() || normQ(it.label).contains(q) || it.pkg.contains(q) }
            .sortedWith { a, b -> col.compare(a.label, b.label) }
            .toList()
        val rowCap = shown.size + 2
        val rows = ArrayList<Row>(rowCap)
        for (a in shown) if (isFav(favs, a)) rows.add(Row(rowId(a, true), a, fav = true))
        for (a in shown) if (!isFav(favs, a)) rows.add(Row(rowId(a, false), a))
        if (rows.isEmpty() && q.isNotEmpty()) rows.add(Row(-3L, null, special = EMPTY))
        if (q.isEmpty()) {
            rows.add(Row(-1L, null, special = SETTINGS))
            rows.add(Row(-2L, null, special = ORIGINAL))
        }
        return rows
    }
}
