/*
 * Resolves a spoken or typed app name to one of a list of launch targets, rates how risky it is to
 * act on a package, and checks uninstall output. Scoring starts with an external `scorer` that
 * rates a phrase against candidate names; `score` then adds bonuses and penalties for label word
 * order, editions and reader/assist kind. `pick` ranks targets by that total and returns one,
 * several or none, and `choose` settles a follow-up answer among the offered options. Every word
 * list comes from the lazily loaded `vocab`, which is filled from a bundled text resource the
 * first time any vocabulary-dependent member is used.
 */
package com.privarix.app.system

import com.privarix.app.lightning.LtNorm
import java.util.Locale

object NameMatch {

    const val SHIZUKU_PKG = ""
    private const val WAW = '\u0648'

    /** Žodynas įkeliamas tik pirmą kartą prireikus. */
    private val vocab: Vocab by lazy { loadVocab() }

    private val PKG = Regex("")

    /**
     * `risk` treats these packages, and any package starting with "com.android.providers.", as
     * critical.
     */
    val CRITICAL = setOf(
        "android", "com.android.systemui", "com.android.settings", "com.android.phone",
        "com.android.vending", "com.google.android.gms", "com.google.android.gsf",
        "com.android.packageinstaller", "com.google.android.packageinstaller",
        "com.android.permissioncontroller", "com.google.android.permissioncontroller",
        "com.android.shell", "com.android.providers.settings", "com.android.providers.telephony",
        "com.android.server.telecom", "com.android.bluetooth", "com.android.nfc", "", ""
    )

    /**
     * Reading any of these three getters forces `vocab` to load; EDITION maps a normalized edition
     * word to its edition key.
     */
    private val EDITION: Map<String, String> get() = vocab.edition
    private val GENERIC: Set<String> get() = vocab.generic
    private val SYNONYMS: List<Set<String>> get() = vocab.synonyms

    enum class Kind { ANY, READER, ASSIST }

    /**
     * `risk` returns the first matching case, so a refusal always takes precedence over a warning.
     */
    enum class Risk { OK, WARN_SHIZUKU, WARN_A11Y, REFUSE_SELF, REFUSE_CRITICAL, REFUSE_SYSTEM }

    /**
     * `reader` is a stored reader level that `readerLevel` can only raise, never lower.
     */
    data class Target(
        val id: String,
        val label: String,
        val pkg: String,
        val appLabel: String = "",
        val reader: Int = 0
    )

    sealed class Pick {
        data class Many(val options: List<Target>) : Pick()
        object None : Pick()
        data class One(val target: Target, val score: Int) : Pick()
    }

    class Vocab(
        val edition: Map<String, String>,
        val generic: Set<String>,
        val synonyms: List<Set<String>>,
        val ordinals: List<Set<String>>,
        val reader: List<String>,
        val assist: List<String>,
        val verbs: Set<String>
    )

    /**
     * Lines are trimmed, and blank lines, lines starting with '#' and lines without '=' are
     * skipped; a missing resource yields a Vocab with every collection empty, so nothing is
     * filtered and no synonyms apply.
     */
    private fun loadVocab(): Vocab {
        val lines = NameMatch::class.java
            .getResourceAsStream("/com/privarix/app/system/name_vocab.txt")
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readLines() }
            ?: emptyList()
        val edition = HashMap<String, String>()
        val generic = HashSet<String>()
        val synonyms = ArrayList<Set<String>>()
        val ordinals = sortedMapOf<Int, Set<String>>()
        val reader = ArrayList<String>()
        val assist = ArrayList<String>()
        val verbs = HashSet<String>()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") && it.contains('=') }) {
            val key = line.substringBefore('=').trim().split(*charArrayOf())
            val value = line.substringAfter('=').trim()
            when (key[0]) {
                "edition" -> value.split(*charArrayOf()).filter { it.isNotBlank() }
                    .forEach { edition[LtNorm.norm(it)] = key[1] }
                "synonym" -> synonyms.add(normalizedItems(value).toSet())
                "assist" -> assist.addAll(normalizedItems(value))
                "ordinal" -> {
                    // A non-numeric ordinal index throws here and aborts the whole lazy load.
                    val index = key[1].toInt()
                    ordinals[index] = value.split(*charArrayOf()).filter { it.isNotBlank() }
                        .map { LtNorm.norm(it) }.toSet()
                }
                "reader" -> reader.addAll(normalizedItems(value))
                "generic" -> value.split(*charArrayOf()).filter { it.isNotBlank() }
                    .forEach { generic.add(LtNorm.norm(it)) }
                "verb" -> value.split(*charArrayOf()).filter { it.isNotBlank() }
                    .forEach { verbs.add(LtNorm.norm(it)) }
            }
        }
        /**
         * The sorted map orders ordinal sets by ascending index, and list position replaces the
         * index, so indexes 1 and 3 alone become positions 0 and 1.
         */
        return Vocab(edition, generic, synonyms, ordinals.values.toList(), reader, assist, verbs)
    }

    private fun normalizedItems(value: String): List<String> =
        value.split(*charArrayOf()).map { LtNorm.norm(it.trim()) }.filter { it.isNotEmpty() }

    /** Ar tekste yra bent viena frazė kaip atskiri žodžiai. */
    private fun has(text: String, phrases: List<String>): Boolean {
        val padded = " ${LtNorm.norm(text)} "
        return phrases.any { padded.contains(" $it ") }
    }

    private fun labelNames(target: Target): List<String> =
        listOf(core(target.label), LtNorm.norm(target.label)).filter { it.isNotBlank() }.distinct()

    private fun otherNames(target: Target): List<String> {
        val names = listOf(target.appLabel, pkgWords(target.pkg))
            .filter { it.isNotBlank() }
            .flatMap { listOf(core(it), LtNorm.norm(it)) }
            .filter { it.isNotBlank() }
            .distinct()
        // Names that already appear among the label names are removed so that the same string is
        // not also scored as a weaker other name.
        return names - labelNames(target).toSet()
    }

    /**
     * Words shorter than three characters must match exactly, and fuzzy matches count only when
     * the first score is at least 88.
     */
    private fun sameWord(a: String, b: String, scorer: (String, List<String>) -> IntArray): Boolean {
        if (a == b) return true
        if (a.length < 3 || b.length < 3) return false
        return (scorer(a, listOf(b)).firstOrNull() ?: 0) >= 88
    }

    /** Nukerta prilipusį jungtuką, jei likusi dalis yra leidimo žodis. */
    private fun unglue(word: String): String =
        if (word.length > 2 && word[0] == WAW && EDITION.containsKey(word.substring(1))) word.substring(1) else word

    /**
     * The order is ordinal word first, then a unique edition match, then fuzzy `pick` with a lower
     * threshold (70) and a tighter margin (3) than the defaults.
     */
    fun choose(answer: String, options: List<Target>, scorer: (String, List<String>) -> IntArray): Target? {
        if (options.isEmpty()) return null
        val answerWords = words(answer)
        // Ordinal words count only in answers of one to three words, so an answer whose words
        // include one from the second ordinal set returns options[1] when at least two options
        // exist.
        vocab.ordinals.forEachIndexed { index, set ->
            if (index < options.size && answerWords.size <= 3 && answerWords.isNotEmpty() &&
                answerWords.any { it in set }
            ) return options[index]
        }
        val wanted = editionsOf(answer)
        if (wanted.isNotEmpty()) {
            // An edition decides only when exactly one option carries a wanted edition; zero or
            // several fall through to fuzzy matching.
            options.filter { option -> targetEditions(option).any { it in wanted } }
                .singleOrNull()?.let { return it }
        }
        return (pick(answer, options, scorer, 70, 3) as? Pick.One)?.target
    }

    /**
     * Removes edition words and generic words after unglueing, so the result can be blank when a
     * label has nothing else.
     */
    fun core(text: String): String =
        words(text).map { unglue(it) }
            .filter { !EDITION.containsKey(it) && it !in GENERIC }
            .joinToString(" ")

    fun editionsOf(text: String): Set<String> =
        words(text).map { unglue(it) }.mapNotNull { EDITION[it] }.toSet()

    fun isAssistText(text: String): Boolean = text.isNotBlank() && has(text, vocab.assist)

    fun isReaderText(text: String): Boolean = text.isNotBlank() && has(text, vocab.reader)

    /**
     * Assist is checked first, so text matching both lists counts as ASSIST.
     */
    fun kindOf(query: String): Kind =
        if (isAssistText(query)) Kind.ASSIST else if (isReaderText(query)) Kind.READER else Kind.ANY

    /** Premija, kai užklausos žodžiai randami etiketėje: 18 – ta pačia tvarka, 12 – bet kokia. */
    fun labelBonus(query: String, label: String, scorer: (String, List<String>) -> IntArray): Int {
        // A blank label earns no bonus, and an exact match of the query without verbs returns the
        // maximum of 30 at once.
        if (label.isBlank()) return 0
        val normLabel = LtNorm.norm(label)
        val labelCore = core(label)
        if (LtNorm.norm(stripVerbs(query)) == normLabel) return 30
        val labelWords = words(label).map { unglue(it) }
        var best = 0
        for (variant in phraseVariants(query)) {
            if (variant.isBlank()) continue
            if (labelCore.isNotBlank() && variant == labelCore) return 30
            val queryWords = variant.split(*charArrayOf())
                .filter { it.isNotEmpty() && it !in GENERIC && !EDITION.containsKey(it) }
            if (queryWords.isEmpty()) continue
            var inOrder = true
            var from = 0
            // Each query word is first searched for to the right of the previous match; for the
            // query "c b" against the label "a b c", "c" is found at position 2, "b" is not found
            // after it but exists earlier, so inOrder turns false and the bonus is 12 instead of
            // 18.
            val allFound = queryWords.all { word ->
                val index = (from until labelWords.size).firstOrNull { sameWord(word, labelWords[it], scorer) }
                when {
                    index != null -> {
                        from = index + 1
                        true
                    }
                    labelWords.any { sameWord(word, it, scorer) } -> {
                        inOrder = false
                        true
                    }
                    else -> false
                }
            }
            if (allFound) best = maxOf(best, if (inOrder) 18 else 12)
        }
        return best
    }

    /**
     * Unlike `variants`, this substitutes each synonym in place, so with base "x y" and group {y,
     * z} the result is "x y" and "x z".
     */
    fun phraseVariants(query: String): List<String> {
        var base = core(stripVerbs(query))
        if (base.isBlank()) base = LtNorm.norm(stripVerbs(query))
        val out = linkedSetOf(base)
        for (group in SYNONYMS) {
            for (word in group) {
                if (" $base ".contains(" $word ")) {
                    for (alt in group) {
                        out.add(" $base ".replace(" $word ", " $alt ").trim())
                    }
                }
            }
        }
        return out.toList()
    }

    fun pick(
        query: String,
        targets: List<Target>,
        scorer: (String, List<String>) -> IntArray,
        minScore: Int = 72,
        margin: Int = 6,
        kind: Kind = Kind.ANY
    ): Pick {
        if (query.isBlank() || targets.isEmpty()) return Pick.None
        // Counting targets per package lets `score` penalize package-derived names more when one
        // package offers several targets.
        val perPkg = targets.groupingBy { it.pkg }.eachCount()
        val ranked = targets
            .map { it to score(query, it, scorer, kind, (perPkg[it.pkg] ?: 0) > 1) }
            .filter { it.second >= minScore }
            .sortedByDescending { it.second }
        if (ranked.isEmpty()) return Pick.None
        val top = ranked.first()
        // Every candidate within `margin` of the top score counts as a rival; with the defaults,
        // scores 90 and 85 tie, but 90 and 83 do not.
        val close = ranked.filter { it.second >= top.second - margin }
        if (close.size == 1) return Pick.One(top.first, top.second)
        val spoken = LtNorm.norm(stripVerbs(query))
        // A single rival whose label or app label equals the spoken text exactly wins the tie.
        close.filter {
            LtNorm.norm(it.first.label) == spoken || LtNorm.norm(it.first.appLabel) == spoken
        }.singleOrNull()?.let { return Pick.One(it.first, it.second) }
        // Ta pati etiketė toje pačioje programoje – laikome vienu taikiniu.
        if (close.map { it.first.label.trim().lowercase(Locale.ROOT) to it.first.pkg }.distinct().size == 1) {
            // Rivals that all share one label (compared trimmed and lowercased) and one package
            // are treated as one target.
            return Pick.One(top.first, top.second)
        }
        // No more than four options are offered, after dropping duplicate ids.
        return Pick.Many(close.map { it.first }.distinctBy { it.id }.take(4))
    }

    /**
     * Package segments found in the fixed stop-word set are dropped before the remaining segments
     * are joined.
     */
    fun pkgWords(pkg: String): String =
        pkg.split(*charArrayOf())
            .filter { it.isNotEmpty() && it !in setOf("", "org", "net", "android", "app", "apps", "", "", "www") }
            .joinToString(" ")

    /**
     * A label that reads as reader text but not as assist text raises the level to at least 2.
     */
    fun readerLevel(target: Target): Int =
        maxOf(target.reader, if (isReaderText(target.label) && !isAssistText(target.label)) 2 else 0)

    /**
     * `self` is checked before `system`, so this app's own package is refused as self even when
     * flagged as a system package.
     */
    fun risk(pkg: String, self: Set<String>, system: Boolean, accessibility: Set<String>): Risk = when {
        pkg in self -> Risk.REFUSE_SELF
        pkg in CRITICAL || pkg.startsWith("com.android.providers.") -> Risk.REFUSE_CRITICAL
        system -> Risk.REFUSE_SYSTEM
        pkg == SHIZUKU_PKG -> Risk.WARN_SHIZUKU
        pkg in accessibility -> Risk.WARN_A11Y
        else -> Risk.OK
    }

    fun score(
        query: String,
        target: Target,
        scorer: (String, List<String>) -> IntArray,
        kind: Kind = Kind.ANY,
        sharedPkg: Boolean = false
    ): Int {
        // The base score is the best scorer result over all query variants, kept separately for
        // label names and for other names.
        val labels = labelNames(target)
        val others = otherNames(target)
        if (labels.isEmpty() && others.isEmpty()) return 0
        var bestLabel = 0
        var bestOther = 0
        for (variant in variants(stripVerbs(query))) {
            if (labels.isNotEmpty()) {
                for (s in scorer(variant, labels)) if (s > bestLabel) bestLabel = s
            }
            if (others.isNotEmpty()) {
                for (s in scorer(variant, others)) if (s > bestOther) bestOther = s
            }
        }
        // Programos ar paketo vardas sveria mažiau nei etiketė.
        val base = maxOf(bestLabel, bestOther - (if (sharedPkg) 15 else 3))
        // Example: bestLabel 80 and bestOther 90 give a base of 87, or 80 when the package is
        // shared, because 90 − 15 = 75.
        var total = base + labelBonus(query, target.label, scorer)
        val wanted = editionsOf(query)
        // When the query names an edition, a matching target gains 10, a target with only other
        // editions loses 30, and one with no edition loses 8.
        if (wanted.isNotEmpty()) {
            val has = targetEditions(target)
            total += when {
                has.any { it in wanted } -> 10
                has.isNotEmpty() -> -30
                else -> -8
            }
        }
        // An explicit kind overrides the kind inferred from the query text.
        val effectiveKind = if (kind != Kind.ANY) kind else kindOf(query)
        val level = readerLevel(target)
        val assist = isAssistText(target.label)
        total += when (effectiveKind) {
            Kind.READER -> when {
                assist -> -35
                level >= 2 -> 20
                level == 1 -> 4
                else -> -10
            }
            Kind.ASSIST -> when {
                assist -> 20
                level >= 2 -> -35
                else -> 0
            }
            Kind.ANY -> 0
        }
        return total
    }

    /** Nuima pradinius veiksmažodžius, bet palieka bent vieną žodį. */
    fun stripVerbs(query: String): String {
        // Verb words are removed only from the start, and the loop stops before the final word, so
        // a query made only of verbs keeps its last word.
        val list = words(query)
        var i = 0
        while (i < list.size - 1 && list[i] in vocab.verbs) i++
        return list.drop(i).joinToString(" ")
    }

    /**
     * Editions are collected from the label, the app label and the package words combined.
     */
    fun targetEditions(target: Target): Set<String> =
        editionsOf(target.label) + editionsOf(target.appLabel) + editionsOf(pkgWords(target.pkg))

    /**
     * Exit code 0 is required together with output that is blank or contains "Success", and any
     * "Failure" (case-insensitive) rejects it.
     */
    fun uninstallOk(code: Int, out: String): Boolean =
        code == 0 && (out.contains("Success", true) || out.isBlank()) && !out.contains("Failure", true)

    fun validPackage(pkg: String): Boolean = PKG.matches(pkg)

    /**
     * Any synonym group that contains the whole base or one of its words contributes all of its
     * members as separate variants, not substituted phrases.
     */
    fun variants(query: String): List<String> {
        var base = core(query)
        if (base.isBlank()) base = LtNorm.norm(query)
        val out = linkedSetOf(base)
        for (group in SYNONYMS) {
            if (group.any { base == it || " $base ".contains(" $it ") }) out.addAll(group)
        }
        return out.toList()
    }

    /**
     * All tokenization goes through `LtNorm.norm` first, so every comparison here works on
     * normalized words.
     */
    fun words(text: String): List<String> =
        LtNorm.norm(text).split(*charArrayOf()).filter { it.isNotEmpty() }
}
