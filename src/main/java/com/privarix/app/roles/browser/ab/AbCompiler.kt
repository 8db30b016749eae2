/*
 * Turns EasyList-style filter text into one AbData snapshot in two phases. compile feeds every
 * trimmed line of each named list to line. line drops comments, takes hosts-file entries, sends
 * ##/#@# lines to cosmetic and everything else to network, and all three write into one shared
 * Acc. After all lists are read, compile applies the collected $badfilter keys, removes generic
 * exceptions, splits generic selectors into simple and complex, hashes the domain sets and builds
 * a stats string.
 */
package com.privarix.app.roles.browser.ab

/**
 * Компиляция EasyList/EasyPrivacy-подобных списков (uBlock-синтаксис) в AbData.
 */
object AbCompiler {

    // ---------- тип запроса -> бит -------------------------------------------

    private val TYPE = mapOf(
        "script" to 1, "image" to 2, "stylesheet" to 4,
        "css" to 4, "xmlhttprequest" to 8, "xhr" to 8,
        "subdocument" to 16, "frame" to 16, "media" to 32,
        "font" to 64, "other" to 128, "object" to 128,
        "ping" to 1024, "beacon" to 1024, "websocket" to 2048,
        "document" to 256, "doc" to 256, "popup" to 512
    )

    /**
     * Options in this set match a branch that changes nothing, so lines carrying them are kept and
     * not counted as skipped.
     */
    private val IGNORE_OPT = setOf("~match-case", "1p-strict", "strict1p", "strict3p", "~popup")

    // Процедурные/HTML-фильтры: такие косметические правила пропускаем.
    private val PROCEDURAL = listOf(
        ":has-text(", ":upward(", ":remove(", ":style(", ":matches-", ":xpath(",
        ":min-text-length(", ":watch-attr(", ":remove-attr(", ":remove-class(", ":-abp-", ":contains(",
        ":if(", ":if-not(", ":nth-ancestor(", ":others(", ":matches-path(", ":matches-attr(",
        ":matches-prop(", ":matches-media(", ":shadow", "+js(", ":not(:has-text"
    )

    // ---------- аккумулятор ---------------------------------------------------

    class Acc {
        // lines counts every line that is not a comment and reaches classification, hosts and
        // cosmetic lines included; skipped and cosmeticSkipped count dropped network and cosmetic
        // rules.
        var lines = 0; var skipped = 0; var cosmeticSkipped = 0
        // Filled only by hosts entries and the domain fast path in network; a $third-party rule
        // goes to block3p, any other to blockAll.
        val blockAll = HashSet<String>(); val block3p = HashSet<String>()
        val important = HashSet<String>(); val allow = HashSet<String>(); val popup = HashSet<String>()
        // Index-aligned: ruleText[i] is the lowercased pattern of rules[i] without options,
        // prefixed with "@@" for exceptions, so compile can filter both by badfilter keys.
        val rules = ArrayList<AbRule>(); val ruleText = ArrayList<String>()
        // LinkedHashSet drops duplicate selectors per host while keeping first-seen order.
        val cos = HashMap<String, LinkedHashSet<String>>(); val cosEx = HashMap<String, LinkedHashSet<String>>()
        // genericEx holds #@# selectors with no included domain and is subtracted from generic in
        // compile.
        val generic = LinkedHashSet<String>(); val genericEx = HashSet<String>()
        val noGeneric = HashSet<String>(); val noCosmetic = HashSet<String>()
        // Keys use the same format as ruleText, so a $badfilter line cancels every rule with the
        // same pattern and exception flag, whatever its other options.
        val badfilter = HashSet<String>()
        // Maps a list name to its counted lines; a repeated name overwrites the earlier count.
        val perList = LinkedHashMap<String, Int>()
    }

    fun compile(lists: List<Pair<String, String>>): AbData {
        val acc = Acc()
        for (entry in lists) {
            val name = entry.first
            // Per-list count is the growth of acc.lines, so comment and header lines are not
            // included.
            val before = acc.lines
            entry.second.lineSequence().forEach { line(acc, it.trim()) }
            acc.perList[name] = acc.lines - before
        }
        // $badfilter: одноимённые правила выкидываем, доменные блокировки снимаем
        val rules = ArrayList<AbRule>()
        for (i in acc.rules.indices) {
            // Entries stored by the domain fast path have no ruleText, so this filter never
            // reaches them; the loop below handles them.
            if (acc.ruleText[i] !in acc.badfilter) rules.add(acc.rules[i])
        }
        // Only "||domain^" and "||domain" filters reach the domain sets. Exception keys start with "@@" and never
        // match here, and important, allow and popup sets are left unchanged.
        for (bf in acc.badfilter) {
            if (bf.startsWith("||")) {
                // Example: key "||ads.example.com^" removes "ads.example.com" from both block
                // sets.
                val d = bf.substring(2).removeSuffix("^")
                acc.blockAll.remove(d); acc.block3p.remove(d)
            }
        }
        // A selector that is hidden generically and also has a domainless #@# exception is dropped
        // here entirely.
        val genSimple = acc.generic.filter { it !in acc.genericEx }
        // SIMPLE accepts a single class or id such as ".ad-box" or "#banner"; "div.ad" or ".a .b"
        // go to genComplex.
        val genSimpleMatch = genSimple.filter { SIMPLE.matches(it) }
        val genComplex = genSimple.filter { !SIMPLE.matches(it) }

        val lineCount = acc.lines
        val stats = "lines=$lineCount domains=${acc.blockAll.size} domains3p=${acc.block3p.size} " +
            "allowDomains=${acc.allow.size} urlRules=${rules.size} cosmeticHosts=${acc.cos.size} " +
            "genericSimple=${genSimpleMatch.size} genericComplex=${genComplex.size} " +
            "skipped=${acc.skipped} cosmeticSkipped=${acc.cosmeticSkipped} " +
            "lists=${acc.perList.entries.joinToString(",") { "${it.key}:${it.value}" }}"

        // отсортированные уникальные хэши доменов
        fun hs(set: Set<String>): LongArray =
            set.map { AbData.hash(it) }.distinct().sorted().toLongArray()

        // Each set becomes AbData.hash values, sorted ascending with duplicates removed, so
        // strings that hash alike collapse into one entry.
        val blockAll = hs(acc.blockAll)
        // A domain present in both sets is kept only in blockAll.
        val block3p = hs(acc.block3p.filter { it !in acc.blockAll }.toSet())
        val important = hs(acc.important)
        val allow = hs(acc.allow)
        val popup = hs(acc.popup)

        // Cosmetic maps keep selector insertion order as lists; noGeneric and noCosmetic are
        // hashed like the domain sets.
        return AbData(blockAll, block3p, important, allow, popup, rules,
            acc.cos.mapValues { it.value.toList() }, acc.cosEx.mapValues { it.value.toList() },
            genSimpleMatch, genComplex, hs(acc.noGeneric), hs(acc.noCosmetic), stats)
    }

    // ---------- line ----------------------------------------------------------

    fun line(a: Acc, l: String) {
        if (l.isEmpty()) return
        val c = l[0]
        if (c == '!' || c == '[') return // заголовок/комментарий
        // A bare "#" starts a comment, but "##sel" and "#@#sel" are domainless cosmetic rules and
        // must pass.
        if (c == '#' && !l.startsWith("##") && !l.startsWith("#@#")) return // коммент; ##/#@# — косметика
        a.lines++
        // hosts-список
        if (l.startsWith("0.0.0.0 ") || l.startsWith("127.0.0.1 ")) {
            val host = l.substringAfter(' ').trim().substringBefore(' ').lowercase()
            if (HOST_ONLY.matches(host) && host.contains('.')) a.blockAll.add(host)
            return
        }
        // Group 1 is the comma-separated domain list (possibly empty), group 2 is "##" or "#@#",
        // group 3 is the selector.
        COSMETIC.find(l)?.let {
            cosmetic(a, it.groupValues[1], it.groupValues[2] == "#@#", it.groupValues[3])
            return
        }
        // Procedural, scriptlet and HTML markers that reach here are counted as cosmetic skips
        // instead of being parsed as network patterns.
        if (l.contains("#?#") || l.contains("#\$#") || l.contains("#%#") ||
            l.contains("#@?#") || l.contains("#@\$#") || l.contains("##^") ||
            l.contains("\$\$")) {
            a.cosmeticSkipped++ // процедурная/HTML/скриптлет-фильтрация
            return
        }
        network(a, l)
    }

    private fun cosmetic(acc: Acc, domains: String, isAllow: Boolean, selector: String) {
        val sel = selector.trim()
        // A selector that contains any PROCEDURAL substring is dropped as a whole, even if the
        // rest is plain CSS.
        if (sel.isEmpty() || PROCEDURAL.any { sel.contains(it) } || sel.startsWith("+js") || sel.startsWith("^")) {
            acc.cosmeticSkipped++
            return
        }
        // Example: "Example.com, ~shop.example.com" gives inc ["example.com"] and exc
        // ["shop.example.com"].
        val parts = if (domains.isEmpty()) emptyList() else domains.lowercase().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val inc = parts.filter { !it.startsWith("~") }
        val exc = parts.filter { it.startsWith("~") }.map { it.substring(1) }
        if (isAllow) {
            // For #@# lines, "~" domains are ignored.
            if (inc.isEmpty()) acc.genericEx.add(sel) else for (d in inc) acc.cosEx.getOrPut(d) { LinkedHashSet() }.add(sel)
            return
        }
        if (inc.isEmpty()) {
            acc.generic.add(sel)
            // Example: "~shop.example.com##.ad" adds ".ad" to generic and a per-host exception on
            // shop.example.com.
            for (d in exc) acc.cosEx.getOrPut(d) { LinkedHashSet() }.add(sel)
        } else {
            // When included domains exist, "~" entries in the same list are ignored.
            for (d in inc) acc.cos.getOrPut(d) { LinkedHashSet() }.add(sel)
        }
    }

    private fun network(acc: Acc, line: String) {
        // биты mask: 1 — исключение @@, 2 — important, 4 — 3p, 8 — 1p, 0x80 — match-case, 0x100 — redirect
        var ln = line
        var mask = 0
        // Only ln loses the "@@"; the exception shows up from here on as mask bit 1.
        if (line.startsWith("@@")) { ln = line.substring(2); mask = 1 }

        var reqInclude = 0; var reqExclude = 0
        var badfilter = false; var noGeneric = false; var noCosmetic = false; var isPopup = false
        var fromInclude: ArrayList<String>? = null
        var fromExclude: ArrayList<String>? = null

        // опции после первого '$' (у /regex/ не разбираются)
        val optPos = ln.indexOf('$')
        // Options are skipped only when ln both starts and ends with '/'; "/ads/$script" still has
        // its options parsed.
        if (optPos > 0 && (!ln.startsWith("/") || !ln.endsWith("/"))) {
            val opts = ln.substring(optPos + 1)
            // If the option text has any character outside OPTS, nothing is stripped, and the
            // whole text, '$' included, stays the pattern.
            if (OPTS.matches(opts.lowercase())) {
                ln = ln.substring(0, optPos)
                // Options apply left to right; the first unknown one aborts the rule and counts it
                // as skipped, even after bits were set.
                for (o0 in opts.split(',')) {
                    val o = o0.trim().lowercase()
                    when {
                        o == "third-party" || o == "3p" -> mask = mask or 4
                        o == "~third-party" || o == "1p" || o == "first-party" || o == "~3p" -> mask = mask or 8
                        o == "important" -> mask = mask or 2
                        o == "match-case" -> mask = mask or 0x80
                        // "all" sets all twelve type bits, including document (256) and popup
                        // (512), which the default leaves out.
                        o == "all" -> reqInclude = reqInclude or 0xFFF
                        // popup is both a type bit and a flag, so the fast path can recognise a
                        // rule whose only type is popup.
                        o == "popup" -> { reqInclude = reqInclude or 0x200; isPopup = true }
                        o == "badfilter" -> badfilter = true
                        o == "generichide" || o == "ghide" -> noGeneric = true
                        o == "elemhide" || o == "ehide" -> noCosmetic = true
                        o.startsWith("redirect=") -> mask = mask or 0x100
                        o.startsWith("domain=") || o.startsWith("from=") -> {
                            // Example: "domain=a.com|~b.a.com" gives fromInclude [a.com] and
                            // fromExclude [b.a.com]; empty entries between bars are skipped.
                            for (dd in o.substringAfter('=', o).split('|')) {
                                if (dd.startsWith("~")) (fromExclude ?: ArrayList<String>().also { fromExclude = it }).add(dd.substring(1))
                                else if (dd.isNotEmpty()) (fromInclude ?: ArrayList<String>().also { fromInclude = it }).add(dd)
                            }
                        }
                        o in TYPE -> reqInclude = reqInclude or TYPE.getValue(o)
                        o.startsWith("~") && o.substring(1) in TYPE -> reqExclude = reqExclude or TYPE.getValue(o.substring(1))
                        o in IGNORE_OPT -> { /* игнорируем */ }
                        else -> { acc.skipped++; return } // неизвестная опция — правило пропускаем
                    }
                }
            }
        }

        // $badfilter: отменяем одноимённое правило
        if (badfilter) {
            // Because the key uses the stripped pattern, the options of the cancelling line play
            // no part in matching.
            val key = (if (mask and 1 != 0) "@@" else "") + ln.lowercase()
            acc.badfilter.add(key)
            return
        }

        // /regex/ -> пропуск
        if (ln.length >= 2 && ln.startsWith("/") && ln.endsWith("/")) { acc.skipped++; return }

        // $generichide/$elemhide: только исключения @@||host отключают косметику для хоста
        if (noGeneric || noCosmetic) {
            // Block rules with these options, and exceptions not anchored by "||", return without
            // being stored or counted.
            if ((mask and 1) != 0 && ln.startsWith("||")) {
                val d = ln.substringAfter("||").removeSuffix("^").lowercase()
                // When both options are present, only noCosmetic receives the host.
                if (HOST_ONLY.matches(d)) if (noCosmetic) acc.noCosmetic.add(d) else acc.noGeneric.add(d)
            }
            return
        }

        // Default 0xCFF is every type except document and popup; examples: no type options give
        // 0xCFF, "$~image" gives 0xCFF & ~2 = 0xCFD, and "$image,~script" gives 2.
        if (reqInclude == 0) reqInclude = if (reqExclude != 0) (reqExclude.inv().and(0xCFF)) else 0xCFF
        else if (reqExclude != 0) reqInclude = reqInclude and reqExclude.inv()

        // быстрый путь для простых правил с доменным якорем
        if (ln.startsWith("||") && fromInclude == null && fromExclude == null && (mask and 8) == 0) {
            val dom = ln.substring(2).let { if (it.endsWith("^")) it.dropLast(1) else it }.lowercase()
            // ||domain^ или ||domain без пути
            if (HOST_ONLY.matches(dom) && dom.contains('.') && (ln.endsWith("^") || !dom.contains('/'))) {
                // Only rules covering all default types, or all types through $all, become set
                // entries; narrower type sets fall through to the general rule.
                val allTypes = reqInclude == 0xCFF || reqInclude == 0xFFF
                // "||pop.example.com^$popup" goes to popup; an @@ rule of this shape returns here
                // without being stored.
                if (isPopup && reqInclude == 0x200) {
                    if ((mask and 1) == 0) acc.popup.add(dom)
                    return
                }
                if (allTypes) {
                    if ((mask and 1) == 0) {
                        // An $important block rule adds the domain to important as well as to
                        // blockAll or block3p.
                        if ((mask and 2) != 0) acc.important.add(dom)
                        if ((mask and 4) != 0) acc.block3p.add(dom) else acc.blockAll.add(dom)
                        return
                    }
                    // Third-party exceptions skip the allow set and continue to the general rule
                    // path.
                    if ((mask and 4) == 0) {
                        acc.allow.add(dom)
                        return
                    }
                }
            }
        }

        var san = ln

        // якоря: 0x10 — "||", 0x20 — начальный "|", 0x40 — конечный "|"
        var anchor = 0
        if (san.startsWith("||")) { anchor = anchor or 0x10; san = san.substring(2) }
        else if (san.startsWith("|")) { anchor = anchor or 0x20; san = san.substring(1) }
        if (san.endsWith("|")) { anchor = anchor or 0x40; san = san.dropLast(1) }
        // A leading '*' removes the start anchor: "||*ads" yields pattern "ads" with anchor 0.
        while (san.startsWith("*")) { san = san.substring(1); anchor = anchor and (0x10 or 0x20).inv() }
        // Trailing '*' characters are removed unless the last one is escaped as "\*".
        while (san.endsWith("*") && !san.endsWith("\\*")) san = san.dropLast(1)
        // Without $match-case the pattern is lowercased, as ruleText always is.
        if (mask and 0x80 == 0) san = san.lowercase()

        // An empty pattern is kept only with a domain= include list or a start anchor, so
        // "*$image" counts as skipped.
        if (san.isEmpty() && fromInclude == null && (anchor and (0x10 or 0x20)) == 0) {
            acc.skipped++; return
        }
        // Block patterns shorter than 3 characters need a domain= include list; "ad" is skipped
        // but "@@ad" is kept.
        if (san.length < 3 && fromInclude == null && (mask and 1) == 0) {
            acc.skipped++; return
        }

        // The mask bits (1, 2, 4, 8, 0x80, 0x100) and the anchor bits (0x10, 0x20, 0x40) do not
        // overlap, so one int carries both.
        acc.rules.add(AbRule(san, mask or anchor, reqInclude, fromInclude, fromExclude))
        acc.ruleText.add((if (mask and 1 != 0) "@@" else "") + ln.lowercase())
    }

    // ---------- регулярные выражения -----------------------------------------

    private val HOST_ONLY = Regex("^[a-z0-9_.\\-]+$")
    /**
     * Group 1 is anchored at the start and excludes '|', '/', '$' and whitespace, so patterns
     * beginning with "|" or "||" never match.
     */
    private val COSMETIC = Regex("^([^/|\$\\s]*?)(#@?#)(.+)$")
    /**
     * It is tested against the lowercased option text, so options in uppercase also pass.
     */
    private val OPTS = Regex("^[a-z0-9_~\\-=|,.*:\\[\\]/]+$")
    private val SIMPLE = Regex("^[.#][A-Za-z_][A-Za-z0-9_\\-]*$")
}
