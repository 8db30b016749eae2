package com.privarix.app.roles.browser.ab

import java.util.Arrays

/**
 * The ad/tracker filter in the EasyList (AdGuard syntax) style: block and exception
 * (@@) rules, domain anchors (||), | edges, separator (^), domain lists, resource
 * type, $third-party/~third-party, $important, $redirect.
 *
 * Besides the rules there are host hash sets, matched against the request host and
 * each of its dotted suffixes (the bare TLD excluded):
 *   - `blockImportant` blocks, and exceptions cannot lift it;
 *   - `allow` lets the request through unless `blockImportant` hit;
 *   - `block3p` blocks requests that are third-party to the page's site;
 *   - `blockAll` blocks regardless of party.
 * `blockAll` and `block3p` are not applied to request types 256 and 512.
 */
class AbEngine(val data: AbData) {

    /** Token hash (h * 31 + char) → indices of rules with that best token. */
    private val blockIdx = HashMap<Int, IntArray>()
    private val allowIdx = HashMap<Int, IntArray>()
    private val blockNoTok: IntArray
    private val allowNoTok: IntArray

    val blockRuleCount: Int
    val allowRuleCount: Int

    init {
        val bi = HashMap<Int, MutableList<Int>>()
        val ai = HashMap<Int, MutableList<Int>>()
        val bnt = ArrayList<Int>()
        val ant = ArrayList<Int>()
        data.rules.forEachIndexed { i, r ->
            val isAllow = r.flags and 1 != 0            // exception rule (@@)
            val tk = bestToken(r)
            when {
                tk == null -> if (isAllow) ant.add(i) else bnt.add(i)
                isAllow -> ai.getOrPut(tk) { ArrayList(2) }.add(i)
                else -> bi.getOrPut(tk) { ArrayList(2) }.add(i)
            }
        }
        fun MutableList<Int>.freeze(): IntArray = IntArray(size) { get(it) }
        for ((k, v) in bi) blockIdx[k] = v.freeze()
        for ((k, v) in ai) allowIdx[k] = v.freeze()
        blockNoTok = bnt.freeze()
        allowNoTok = ant.freeze()
        blockRuleCount = data.rules.count { it.flags and 1 == 0 }
        allowRuleCount = data.rules.size - blockRuleCount
    }

    enum class Verdict { ALLOW, BLOCK, BLOCK_REDIRECT }

    /**
     * Verdict for a request to [url] of resource [type] made from a page on [pageHost];
     * with an empty [pageHost] the request counts as first-party.
     * The host hash sets are checked first, then the block rules and the exception rules.
     */
    fun match(url: String, pageHost: String, type: Int): Verdict {
        val lower = url.lowercase()
        val scheme = lower.indexOf("://")
        if (scheme < 0) return Verdict.ALLOW
        val hs = scheme + 3
        var ae = hs
        while (ae < lower.length && lower[ae] != '/' && lower[ae] != '?' && lower[ae] != '#') ae++
        val ls = lower.lastIndexOf('@', ae - 1)                // skip user:pass@
        val h0 = if (ls >= hs) ls + 1 else hs
        var he = h0
        while (he < ae && lower[he] != ':') he++
        val thirdParty = pageHost.isNotEmpty() && !sameSite(lower, h0, he, pageHost)

        // a single pass over the host and its dotted suffixes, down to the eTLD+1 level
        var importantBlock = false
        var hardBlock = false
        var hardAllow = false
        run {
            var b = h0
            while (b < he) {
                val h = AbData.hash(lower, b, he)
                if (has(data.blockImportant, h)) importantBlock = true
                if (has(data.allow, h)) hardAllow = true
                if (type != 256 && type != 512) {            // not for type 256 or popups (512)
                    if (has(data.blockAll, h)) hardBlock = true
                    if (thirdParty && has(data.block3p, h)) hardBlock = true
                }
                b = lower.indexOf('.', b)
                // A dot at the very end of the host (trailing dot) or no further dot ends the
                // walk; otherwise b moves past the dot to the next suffix.
                if (b < 0 || b >= he - 1) break
                b++
                // the last label alone (the TLD) is not checked
                val next = lower.indexOf('.', b)
                // Stops before a suffix with no dot left, so for "a.b.zz" the hashes tried are
                // "a.b.zz" and "b.zz" but not "zz".
                if (next < 0 || next >= he) break
            }
        }
        // blockImportant wins over the allow set, exception rules and $important alike; the
        // redirect flag of rules is not looked at here.
        if (importantBlock) return verdict(type, redirect = false)
        if (hardAllow && !importantBlock) return Verdict.ALLOW
        var redirect = false
        if (!hardBlock) {
            // Rules are consulted only when no host set blocked; a rule found here only matters if
            // no exception rule lifts it, unless it is $important.
            val r = findRule(url, lower, h0, he, pageHost, thirdParty, type, allow = false)
            if (r != null) {
                redirect = r.flags and 0x100 != 0
                // $important: exceptions are not consulted
                if (r.flags and 2 != 0) return verdict(type, redirect)
                hardBlock = true
            }
        }
        if (!hardBlock) return Verdict.ALLOW
        // Exceptions are searched only once something blocked, so a request no block matched never
        // pays for the exception scan.
        return if (findRule(url, lower, h0, he, pageHost, thirdParty, type, allow = true) != null)
            Verdict.ALLOW else verdict(type, redirect)
    }

    /**
     * Whether a popup to [url] opened from [pageHost] is blocked: a host hit in `popup`
     * or `blockAll`, or a block rule that applies to a third-party request of type 512.
     * Exception rules are not consulted.
     */
    fun popupBlocked(url: String, pageHost: String): Boolean {
        val lower = url.lowercase()
        val scheme = lower.indexOf("://"); if (scheme < 0) return false
        val hs = scheme + 3
        var ae = hs
        while (ae < lower.length && lower[ae] != '/' && lower[ae] != '?') ae++
        val ls = lower.lastIndexOf('@', ae - 1)                // skip user:pass@
        val h0 = if (ls >= hs) ls + 1 else hs
        var he = h0
        while (he < ae && lower[he] != ':') he++
        var b = h0
        while (b < he) {
            val h = AbData.hash(lower, b, he)
            // Unlike match, every label down to the TLD is checked, there is no '#' stop, and the
            // allow set is not consulted.
            if (has(data.popup, h) || has(data.blockAll, h)) return true
            b = lower.indexOf('.', b)
            if (b < 0 || b >= he - 1) break
            b++
        }
        // The popup is always treated as third-party, so ~third-party rules never block it.
        return findRule(url, lower, h0, he, pageHost, true, 512, allow = false) != null
    }

    /**
     * Type 1 always gets BLOCK_REDIRECT, with or without a $redirect rule.
     */
    private fun verdict(type: Int, redirect: Boolean) =
        if (redirect || type == 1) Verdict.BLOCK_REDIRECT else Verdict.BLOCK

    /**
     * CSS of cosmetic hiding for [host0]: the site-specific selectors of the host and its
     * dotted suffixes (and the `name.*` form of its eTLD+1), plus the complex generic
     * selectors unless the host is in `noGeneric`, minus the #@# exceptions.
     * Selectors are grouped 200 per CSS rule.
     */
    fun cosmeticCss(host0: String): String {
        val h = host0.lowercase()
        // hosts excluded from cosmetic filtering
        if (suffixIn(h, data.noCosmetic)) return ""
        val disabled = HashSet<String>()
        // Insertion order is kept, so the host's own selectors come before those of its suffixes
        // and the generic ones.
        val sels = LinkedHashSet<String>()            // set: several suffixes may list the same selector
        forSuffixes(h) { site ->
            data.cosmeticExcept[site]?.let { disabled.addAll(it) }
            data.cosmetic[site]?.let { sels.addAll(it) }
        }
        if (!suffixIn(h, data.noGeneric)) sels.addAll(data.genericComplex)
        if (disabled.isNotEmpty()) sels.removeAll(disabled)
        if (sels.isEmpty()) return ""
        val sb = StringBuilder(sels.size * 24)
        // Selectors are emitted in groups of 200, one rule per group, so very large lists do not
        // end up in a single selector list.
        for (chunk in sels.chunked(200)) {
            sb.append(chunk.joinToString(",")).append("{display:none!important}\n")
        }
        return sb.toString()
    }

    /**
     * Simple generic selectors for [host] minus its #@# exceptions; empty for hosts
     * in `noGeneric` or `noCosmetic`.
     */
    fun genericSimpleFor(host: String): List<String> {
        if (suffixIn(host.lowercase(), data.noGeneric)) return emptyList()
        if (suffixIn(host.lowercase(), data.noCosmetic)) return emptyList()
        val ex = HashSet<String>()
        forSuffixes(host.lowercase()) { s -> data.cosmeticExcept[s]?.let { ex.addAll(it) } }
        if (ex.isEmpty()) return data.genericSimple
        return data.genericSimple.filterNot { it in ex }
    }

    /**
     * First rule of the block set (or, with [allow], the exception set) that applies to the
     * request: candidates come from the token index for every token of the URL, then
     * the rules without a token.
     */
    private fun findRule(
        url: String, lower: String, h0: Int, he: Int, pageHost: String, thirdParty: Boolean,
        type: Int, allow: Boolean,
    ): AbRule? {
        val idx = if (allow) allowIdx else blockIdx
        val n = lower.length
        var i = 0
        while (i < n) {
            // Token chars are scanned on the lowercased URL, matching the lowercasing of rule
            // tokens in bestToken, even for case-sensitive (0x80) rules.
            while (i < n && !tokChar(lower[i])) i++
            var j = i
            var h = 0
            // The running hash uses the same h * 31 + char formula as bestToken, so a URL token
            // and a rule token hash equally: "ab" gives 97 * 31 + 98 = 3105. Overflow wraps
            // identically on both sides.
            while (j < n && tokChar(lower[j])) { h = h * 31 + lower[j].code; j++ }
            if (j > i) {
                // A hash collision can yield rules whose token is not in the URL; applies still
                // checks the full pattern, so that costs time, not correctness.
                val intervals = idx[h]
                if (intervals != null) for (ri in intervals) {
                    val r = data.rules[ri]
                    if (applies(r, url, lower, h0, he, pageHost, thirdParty, type)) return r
                }
            }
            i = j
        }
        val idle = if (allow) allowNoTok else blockNoTok
        for (ri in idle) {
            val r = data.rules[ri]
            if (applies(r, url, lower, h0, he, pageHost, thirdParty, type)) return r
        }
        return null
    }

    /** Request metadata (type, partiness, domain lists), then the pattern. */
    private fun applies(
        r: AbRule, url: String, lower: String, from: Int, end: Int, pageHost: String,
        thirdParty: Boolean, type: Int,
    ): Boolean {
        // types is a bit mask; a rule applies only if it shares at least one bit with the request
        // type.
        if (r.types and type == 0) return false
        if (r.flags and 4 != 0 && !thirdParty) return false
        if (r.flags and 8 != 0 && thirdParty) return false
        val incl = r.incl
        if (incl != null) {
            // A rule limited to certain domains never applies when the page is unknown.
            if (pageHost.isEmpty()) return false
            if (incl.none { domMatch(pageHost, it) }) return false
        }
        val excl = r.excl
        if (excl != null && pageHost.isNotEmpty() && excl.any { domMatch(pageHost, it) }) return false
        // flag 0x80: the pattern is matched against the URL as given instead of the lowercased one
        return patternMatch(r, if (r.flags and 0x80 == 0) lower else url, from, end)
    }

    private fun suffixIn(host: String, set: LongArray): Boolean {
        if (set.isEmpty()) return false
        var s = 0
        while (true) {
            // The whole host is tried first, then each suffix after a dot, down to the bare last
            // label; unlike match, the TLD is included here.
            if (has(set, AbData.hash(host, s, host.length))) return true
            s = host.indexOf('.', s); if (s < 0) return false; s++
        }
    }

    /** Visits [host], then all its dotted suffixes (0, after each dot). */
    private inline fun forSuffixes(host: String, visit: (String) -> Unit) {
        // For "a.b.co.zz" the site is "b.co.zz", so ts is ".zz"; a host with no dot gives "."
        // alone and the wildcard form is skipped.
        val ts = "." + site(host).substringAfterLast('.', "")  // "." + TLD of the site
        var s = 0
        while (true) {
            val suf = host.substring(s)
            visit(suf)
            // the same suffix with the site's TLD replaced by a wildcard (name.*)
            if (ts.length > 1 && suf.endsWith(ts) && suf.length > ts.length)
                // Example: suffix "b.co.zz" also visits "b.co.*".
                visit(suf.removeSuffix(ts) + ".*")
            s = host.indexOf('.', s); if (s < 0) return; s++
        }
    }

    companion object {
        private val BAD_TOKENS = setOf(
            "http", "https", "www", "com", "net", "org", "js", "html", "php",
            "png", "jpg", "gif", "css", "ads", "ad",
        )

        // Token chars: [A-Za-z0-9%].
        fun tokChar(c: Char): Boolean = c in 'a'..'z' || c in '0'..'9' || c == '%' || c in 'A'..'Z'

        /** Separator for `^`: anything but a token char, '_', '-' or '.'. */
        private fun isSep(c: Char): Boolean = !tokChar(c) && c != '_' && c != '-' && c != '.'

        /**
         * Best rule token: the longest ≥2-char [tokChar]-run that is bounded on both sides
         * (not next to `*`; at a pattern edge only when the rule is anchored there), so it is
         * a full token of any matching URL. Tokens from [BAD_TOKENS] get a penalty of 10,
         * so they are picked only when there is no other. Returns the token's hash.
         */
        fun bestToken(r: AbRule): Int? {
            val p = r.pattern
            var best: String? = null
            var bestScore = -1
            var i = 0
            while (i < p.length) {
                while (i < p.length && !tokChar(p[i])) i++
                var j = i
                while (j < p.length && tokChar(p[j])) j++
                if (j != i) {
                    // flags 0x10/0x20: host/start anchor
                    val faceOk = if (i == 0) r.flags and 0x30 != 0
                        else p[i - 1] != '*'                      // after * the token is not guaranteed
                    // flag 0x40: end anchor
                    val tailOk = if (j == p.length) r.flags and 0x40 != 0
                        else p[j] != '*'
                    if (faceOk && tailOk) {
                        val t = p.substring(i, j).lowercase()
                        if (t.length >= 2) {
                            // Example: "ads" scores 3 - 10 = -7, so any other qualifying token of
                            // 2+ chars beats it.
                            val s = if (t in BAD_TOKENS) t.length - 10 else t.length
                            // Ties keep the first token found, as the score must be strictly
                            // higher.
                            if (best == null || s > bestScore) { best = t; bestScore = s }
                        }
                    }
                }
                i = j
            }
            if (best == null) return null
            var h = 0
            for (c in best) h = h * 31 + c.code
            return h
        }

        /**
         * The host itself or as a suffix on a label boundary ("a.b.zz" in domain "b.zz");
         * a `name.*` domain matches `name` under any TLD.
         */
        fun domMatch(host: String, d: String): Boolean = when {
            d.endsWith(".*") -> {
                val tld = d.dropLast(2)
                // For "example.*", hosts "example", "example.zz" and "x.example.zz" match; the TLD
                // after the name is not checked.
                host == tld || host.startsWith("$tld.") || host.contains(".$tld.")
            }
            else -> host == d || host.endsWith(".$d")
        }

        /**
         * Glob match of pattern [p] onto [s] from [start]: `*` is any run, `^` a separator or
         * the end; with [anchorEnd] the match must reach the end of [s].
         */
        fun globAt(p: String, s: String, start: Int, anchorEnd: Boolean): Boolean {
            var pi = 0
            var u = start
            var star = -1; var starU = -1
            while (true) {
                // A pattern fully consumed is a match unless the end is anchored; with an anchored
                // end and text left over, control falls through to backtracking.
                if (pi == p.length) {
                    if (!anchorEnd || u == s.length) return true
                } else if (u <= s.length) {
                    val pc = p[pi]
                    if (pc == '*') { star = pi; starU = u; pi++; continue }
                    if (pc == '^') {
                        // At the end of the text `^` matches without consuming, so "ads^" matches
                        // a URL ending in "ads".
                        if (u == s.length) { pi++; continue }
                        if (isSep(s[u])) { pi++; u++; continue }
                    } else if (u < s.length && s[u] == pc) { pi++; u++; continue }
                }
                // Backtracking: the last `*` absorbs one more character and matching resumes after
                // it; once the star has reached the end of the text there is nothing left to
                // absorb.
                if (star < 0 || starU >= s.length) return false
                starU++; pi = star + 1; u = starU
            }
        }

        /**
         * The hash sets must be sorted ascending for the binary search.
         */
        fun has(a: LongArray, v: Long): Boolean = a.isNotEmpty() && Arrays.binarySearch(a, v) >= 0

        /**
         * Pattern onto [s]: a host-anchored rule (0x10) is tried at each label boundary of the
         * host region [from, end), a start-anchored one (0x20) at 0, the rest at every
         * occurrence of the pattern's first char (or at every position when it is `^` or `*`).
         */
        fun patternMatch(r: AbRule, s: String, from: Int, end: Int): Boolean {
            val p = r.pattern
            val anchorEnd = r.flags and 0x40 != 0
            if (r.flags and 0x10 != 0) {
                var lb = from
                while (lb < end) {
                    if (globAt(p, s, lb, anchorEnd)) return true
                    val d = s.indexOf('.', lb)
                    // Only label starts inside the host region are tried, so "||b.zz^" matches
                    // "a.b.zz" but not a "b.zz" appearing in the path.
                    if (d < 0 || d >= end) break
                    lb = d + 1
                }
                return false
            }
            if (r.flags and 0x20 != 0) return globAt(p, s, 0, anchorEnd)
            if (p.isEmpty()) return true
            val c0 = p[0]
            // A leading wildcard or separator has no literal to seek, so every position up to and
            // including the end is tried.
            if (c0 == '^' || c0 == '*') {
                var pos = 0
                while (pos <= s.length) {
                    if (globAt(p, s, pos, anchorEnd)) return true
                    pos++
                }
                return false
            }
            // Otherwise only positions holding the first pattern char can start a match, a cheap
            // prefilter before globAt.
            var pos = s.indexOf(c0)
            while (pos >= 0) {
                if (globAt(p, s, pos, anchorEnd)) return true
                pos = s.indexOf(c0, pos + 1)
            }
            return false
        }

        fun sameSite(u: String, from: Int, to: Int, pageHost: String): Boolean =
            site(u.substring(from, to)) == site(pageHost.lowercase())

        /**
         * eTLD+1 of [host]: the last two labels, three when the TLD has two letters and the
         * second level is a common one (co, com, org, ...).
         */
        fun site(host: String): String {
            val parts = host.trimEnd('.').split('.')
            // Hosts with at most two labels are returned as given, trailing dot included, so
            // "b.zz." and "b.zz" compare unequal in sameSite.
            if (parts.size <= 2) return host
            val sld = parts[parts.size - 2]
            // Example: "a.b.co.zz" has a two-letter TLD and "co" second level, so the site is
            // "b.co.zz"; "a.b.zz" gives "b.zz".
            val n = if (parts.last().length == 2 && sld in setOf(
                    "co", "com", "net", "org", "gov", "edu", "ac", "sch", "mil", "ne", "or", "go",
                )
            ) 3 else 2
            return parts.takeLast(n).joinToString(".")
        }
    }
}
