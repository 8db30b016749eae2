package com.privarix.app.lightning

/**
 * The "asking for a SOUND"-parser — the sound is named in plain spoken words (Arabic, and
 * English ones people already know) and resolved to a LOCAL clip/template id (the bundled SFX
 * ids like "applause"/"laugh", and local template ids like "dog"), or null when no sound is asked for.
 */
object LtSoundAsk {

    // ── Concrete sounds (whole cleaned word, also tried with و/ب/ال stripped) ─────────────
    private val SOUNDS = listOf(
        Regex("^(?:نباح|نبح|هوهو|هاو|bark|barking|woof)$") to "dog",
        Regex("^(?:مياو|ميو|مواء|مواا|meow|miaow)$") to "cat",
        Regex("^(?:زئير|زيير|roar)$") to "lion",
        Regex("^(?:صهيل|neigh)$") to "horse_neigh",
        Regex("^(?:ضحك|ضحكه|ضحكات|قهقهه|ههه+|laugh|laughing|laughter)$") to "laugh",
        Regex("^(?:تصفيق|تصفيقه|صفقه|applause|clapping)$") to "applause",
        Regex("^(?:تشجيع|هتاف|هتافات|cheer|cheering)$") to "cheer")

    /** "Ask" tokens — looked for among the 3 words before a sound name. */
    private val ASK: Set<String> = setOf(
        "صوت","بصوت","اصوات","عطني","اعطني","عطيني","سوي","سولي","شغل","شغلي","شغللي","ابي",
        "ابغى","ابغي","اسمعني","سمعني","هات","خلني اسمع","قلد","قلدلي",
        "sound","noise","play","make","do","give")

    /** A command verb → sound. Only fires on a short utterance (≤4 words) that is not negated. */
    private val IMPERATIVE = mapOf(
        "انبح" to "dog", "موء" to "cat", "اضحك" to "laugh", "صفق" to "applause", "صفقوا" to "applause",
        "ازأر" to "lion", "ازار" to "lion")

    // ── Negation — cancel rather than fire ────────────────────────────────────────────────
    private val NEG: Set<String> = setOf(
        "لا","ما","مو","مب","مابي","مابغى","بلا","وقف","بس","don't","dont","no","stop","not","never","without")

    // ── Multi-word sound names (checked FIRST, in list order). Fire only when an ask token
    //     sits in the 3 words before the name and none of them negates. ─────────────────────
    private val PHRASES: List<Pair<List<String>, String>> = listOf(
        listOf("فرس", "النهر") to "hippo",
        listOf("افراس", "النهر") to "hippo",
        listOf("سيد", "قشطه") to "hippo",
        listOf("اسد", "البحر") to "sea_lion",
        listOf("اسود", "البحر") to "sea_lion",
        listOf("فيل", "البحر") to "elephant_seal",
        listOf("افيال", "البحر") to "elephant_seal",
        listOf("فقمه", "الفيل") to "elephant_seal",
        listOf("طائر", "القيثاره") to "lyrebird",
        listOf("طير", "القيثاره") to "lyrebird",
        listOf("ابو", "قرن") to "hornbill",
        listOf("طائر", "ابو", "قرن") to "hornbill",
        listOf("طائر", "الجرس") to "bellbird",
        listOf("طير", "الجرس") to "bellbird",
        listOf("فراخ", "الكاسواري") to "cassowary_chicks",
        listOf("صيصان", "الكاسواري") to "cassowary_chicks",
        listOf("فراخ", "الكسواري") to "cassowary_chicks",
        listOf("تمساح", "النيل") to "crocodile",
        listOf("التمساح", "النيلي") to "crocodile",
        listOf("ببغاء", "الكيا") to "kea",
        listOf("lyre", "bird") to "lyrebird",
        listOf("sea", "lion") to "sea_lion",
        listOf("sea", "lions") to "sea_lion",
        listOf("elephant", "seal") to "elephant_seal",
        listOf("elephant", "seals") to "elephant_seal",
        listOf("nile", "crocodile") to "crocodile")

    /** Strip the عربي conjunction/article proxies for fuzzy word comparison (و/ب/ال). */
    private fun bare(s: String) = s.removePrefix("و").removePrefix("ب").removePrefix("ال")

    /** Tokenize: lowercase, drop tashkeel/elongation, fold أإآ→ا / ة→ه / ى→ي,
     *  punctuation→space, split on whitespace. */
    private fun norm(s: String): List<String> = s
        .lowercase()
        .replace(Regex("[\\u064B-\\u0652\\u0640]"), "")
        .replace(Regex("[\\u0623\\u0625\\u0622]"), "\u0627")
        .replace('ة', 'ه').replace('ى', 'ي')
        .replace(Regex("[^\\p{L}\\p{N}' ]"), " ")
        .split(Regex("\\s+")).filter { it.isNotBlank() }

    /** Find the first phrase with all its words present (start index), in list order. */
    private fun phraseAt(words: List<String>): Pair<Int, String>? {
        // Outer loop over start positions, inner over PHRASES: the earliest position in the
        // utterance wins, and list order only breaks ties at the same start, so "طائر ابو قرن" at
        // one start still resolves to "hornbill" via either entry.
        for (start in words.indices) {
            for ((phrase, sound) in PHRASES) {
                // A phrase that would run past the last word is skipped rather than read out of
                // bounds.
                if (start + phrase.size > words.size) continue
                // Both sides go through bare(), so "والنهر" or "بالنهر" matches "النهر"; bare
                // strips و, then ب, then ال, in that order only.
                if (phrase.indices.all { bare(words[start + it]) == bare(phrase[it]) }) return start to sound
            }
        }
        return null
    }

    /**
     * Tries the word as-is and with the و/ال/ب+ال prefixes removed; variants shorter than 2
     * letters never match, so a stripped "و" alone cannot hit a pattern.
     */
    private fun soundOf(word: String): String? {
        for (v in listOf(word, word.removePrefix("ال"), word.removePrefix("و"),
                word.removePrefix("و").removePrefix("ال"), word.removePrefix("ب").removePrefix("ال"))) {
            for ((re, sd) in SOUNDS) if (v.length >= 2 && re.matches(v)) return sd
        }
        // With no concrete-sound match, any animal name LtAnimals knows is taken as the sound.
        return LtAnimals.animalOf(word)
    }

    /**
     * The resolver. Returns a local SFX or template id, or null for ordinary words.
     * Order:
     *  0. a multi-word phrase with an ask token just before it, unless NEGATED;
     *  1. a command verb in a short, non-negated utterance;
     *  2. a concrete sound/animal name that is asked for, unless NEGATED;
     *  3. otherwise the local animal recognizer.
     */
    fun parse(text: String): String? {
        // norm() already drops empty tokens, so an all-punctuation input reaches the empty check
        // below.
        val words = norm(text)
        if (words.isEmpty()) return null

        // (0) PHRASES — an ask token sits just before a multi-word sound phrase.
        phraseAt(words)?.let { (i, sound) ->
            val before = words.subList(maxOf(0, i - 3), i)
            // Only the earliest phrase is checked; if it lacks an ask token, later phrases are not
            // tried and the scan below runs instead.
            if (ASK.any { it in before } && before.none { it in NEG }) return sound
        }

        for (i in words.indices) {
            // Negation is only the words immediately before the name.
            val before = words.subList(maxOf(0, i - 3), i)
            // The window is at most 3 words, so "لا" four words back no longer cancels.
            val negated = before.any { it in NEG }

            // (0.5) IMPERATIVE — a COMMAND VERB fires only on a SHORT utterance (≤4 words).
            IMPERATIVE[words[i]]?.let { if (!negated && words.size <= 4) return it }

            // (A) a sound name counts when an ask token precedes it or "sound"/"noise" follows it.
            soundOf(words[i])?.let { hit ->
                val ask = words.subList(maxOf(0, i - 3), i).any { it in ASK }
                // A trailing "sound"/"noise" counts even with no ask token, e.g. "bark sound".
                val soundNoun = words.getOrNull(i + 1) in setOf("sound", "noise")
                // A name without either cue is ignored here; the loop moves on to later words.
                if (!(ask || soundNoun)) return@let
                // takeLast(3) on a window already capped at 3 keeps the same words; negation still
                // cancels even when the trailing noun was the cue.
                if (words.subList(maxOf(0, i - 3), i).takeLast(3).none { it in NEG }) return hit
            }
        }
        // (B) The LOCAL animal recognizer.
        return LtAnimals.fromUser(text)
    }

    /** Resolve a captured SOUND name to a local clip: bundled SFX, a phrase at its start,
     *  "صوت <name>", then its last word. */
    fun resolve(name: String): String? =
        LtSfx.of(name)
            ?: phraseAt(norm(name))?.takeIf { it.first == 0 }?.second
            ?: parse("صوت $name")
            ?: soundOf(norm(name).lastOrNull() ?: "")
}
