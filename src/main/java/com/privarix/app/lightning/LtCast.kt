/*
 * Splits story text into narration and character speech, works out what kind of speaker each
 * character is, and gives every character a lasting voice. autoTag wraps recognised quotations in
 * [voice:...] tags, and parse turns the tagged text into Seg items, calling kindOf for each tag.
 * Cast.voiceFor then hands each character a Voice the first time it is seen, rotating pitch and
 * Gemini voice per kind. For live text, liveSpans finds quotations by character offset, while
 * swapDecision, spanToSwap, frameOf and quietFrame decide when and at which PCM frame to switch to
 * that voice.
 */
package com.privarix.app.lightning

/**
 * LtCast — كاست الشخصيات: استخلاص الأقوال ووسمها، تحديد نوع المتكلّم، اختيار
 * الأصوات، وحساب مقاطع التبديل الحي.
 */
object LtCast {

    const val CHAR_FIRST_AUDIO_MS = 1500L
    const val LIVE_GAP_MS = 120L
    const val LOOKAHEAD_MS = 450L
    const val SWITCH_GAP_MS = 300L

    /** أوّل محرّك سحابي له مفتاح، وإلّا الهاتف. */
    fun charEngine(hasKey: (String) -> Boolean): String =
        listOf("cartesia", "eleven", "gemini").firstOrNull(hasKey) ?: "phone"

    // ── الوسوم ──────────────────────────────────────────────────────────
    // [voice:char=اسم,kind=old_man]نص[/voice]
    private val TAG = Regex("""\[voice:([^\]]*)\]([\s\S]*?)\[/voice\]""")
    /**
     * Matches opening tags with any attributes as well as closing [/voice], so strip removes the
     * markup but keeps the spoken words.
     */
    private val ANY_TAG = Regex("""\[/?voice[^\]]*\]""")

    // أفعال القول العربية.
    private const val VERBS_AR =
        "قالت|قال|ردت|رد|صاحت|صاح|صرخت|صرخ|همست|همس|سألت|سأل|نادت|نادى|" +
        "أجابت|أجاب|ضحكت|ضحك|بكت|بكى|تمتمت|تمتم"

    private val SAY_AR = Regex("")
    private val AFTER_AR = Regex("")
    // إنجليزي: «…» said Sarah
    private val AFTER_EN = Regex("[\"«“”„]([^\"«»“”]{2,400})[\"»“”],?\\s*" +
        "(said|asked|shouted|replied|whispered|cried) ([A-Z][a-z]+)")
    /**
     * Name-first English form: group 1 is a one- or two-word capitalised name, group 2 the verb,
     * group 3 the quote. In both English patterns a quote must be 2 to 400 characters with no
     * inner quote marks, so longer or nested quotes stay untagged.
     */
    private val SAY_EN = Regex("\\b([A-Z][a-z]+(?: [A-Z][a-z]+)?) (said|asked|shouted|" +
        "replied|whispered|cried)[,:]?\\s*[\"«“”„]([^\"«»“”]{2,400})[\"»“”]")

    // كلمات تصف الهيئة وجارّات الوصف (ليست أسماء): تُقطَع قبلها الهوية.
    private val MANNER = Regex("^(ب|وب)(ال)?(عزيمه|فخر|حزن|خوف|غضب|سرعه|هدوء|حماس|فرح|صوت|" +
        "حنان|ابتسامه|دهشه|قلق|ثقه|حيره|لهفه|عصبيه|براءه|حزم|رعب|همس|صراخ|فضول|" +
        "اصرار|سعاده|استغراب|خجل|حب|ود|لطف|بكاء|ضحك|تعب|رجاء|صرامه|حسره)$" +
        "|^(له|لها|لهم|فجاه|بعدين|وهو|وهي|بصوت)$")

    private val F_NAMES: Set<String> = setOf("", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "")
    /**
     * Whole-word match with an optional "ال" prefix; kindOf tests it against the first word and
     * against the whole name.
     */
    private val F_NOUNS = Regex("^(ال)?(امراه|مره|فتاه|بنت|ام|امه|زوجه|زوجته|اخت|اخته|سيده|" +
        "خالته|عمته|ملكه|اميره|معلمه|طبيبه|جاره|صديقه|ممرضه|ساحره)$")
    /**
     * liveSpans drops any PRE hit whose normalised name is in this set.
     */
    private val NOT_NAMES: Set<String> = setOf("", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "",
        "")
    /**
     * First words in this set are exempt from kindOf's ending-based female rule.
     */
    private val M_END_EXCEPT: Set<String> = setOf("",
        "", "", "",
        "", "", "")

    /**
     * NARRATOR exists for tags, but voiceFor gives it the MAN tables.
     */
    enum class Kind { MAN, WOMAN, BOY, GIRL, OLD_MAN, OLD_WOMAN, NARRATOR }

    /**
     * char and kind stay null for narration; parse sets them only for tagged speech.
     */
    data class Seg(val text: String, val char: String? = null, val kind: Kind? = null)

    // ── التطبيع والاستخلاص ──────────────────────────────────────────────
    fun keyOf(name: String): String =
        LtSfx.Cues.norm(name).trim().removePrefix("")
            .replace(Regex(""), "")
            .replace(Regex(""), " ")

    /**
     * Checks run in a fixed order and the first match wins: the explicit attribute, then
     * old/young/female/male name patterns, then female nouns and names, then a female speech verb
     * just before the tag, then the ending rule, and finally MAN. For example, attrKind "grandma"
     * has no "old", so the first test fails and the set on the next test returns OLD_WOMAN.
     */
    fun kindOf(name: String, attrKind: String?, before: String = ""): Kind {
        /**
         * A null or blank attribute skips the attribute table and leaves the decision to the name
         * and its context.
         */
        val a = attrKind?.lowercase()?.trim().orEmpty()
        if (a.isNotEmpty()) {
            if (a in setOf("", "oldman", "grandpa", "grandfather", "old_male", "elder_man", "elder")
                || (a.contains("old") && a.contains("") && !a.contains("woman"))
            ) return Kind.OLD_MAN
            if (a in setOf("old_woman", "oldwoman", "grandma", "grandmother", "old_female")
                || (a.contains("old") && (a.contains("woman") || a.contains("female")))
            ) return Kind.OLD_WOMAN
            if (a in setOf("girl", "daughter")) return Kind.GIRL
            if (a in setOf("", "", "", "", "")) return Kind.BOY
            if (a in setOf("", "female", "woman", "", "lady",
                    "mother", "queen", "princess")
            ) return Kind.WOMAN
            if (a in setOf("", "male", "", "father", "king", "prince"))
                return Kind.MAN
            if (a == "narrator") return Kind.NARRATOR
        }
        val n = LtSfx.Cues.norm(name).trim()
        val ctx = LtSfx.Cues.norm(before)
        val first = n.split(*charArrayOf()).firstOrNull().orEmpty()
        if (Regex("^(ال)?(جده|يده|حبوبه|العجوز|عجوز)|grandma|granny|old woman").containsMatchIn(n))
            return Kind.OLD_WOMAN
        if (Regex("^(ال)?(جد|يد|شايب|الشيخ|شيخ)\\b|grandpa|old man|^العم ").containsMatchIn(n))
            return Kind.OLD_MAN
        if (Regex("^(ال)?(بنت|طفله|الصغيره)|little girl|^girl").containsMatchIn(n))
            return Kind.GIRL
        if (Regex("").containsMatchIn(n)) return Kind.BOY
        if (Regex("^(ام|امه|الام|الملكه|الاميره|الساحره|خالته|عمته|المعلمه)" +
                "|queen|princess|mother|mom|witch|lady|aunt").containsMatchIn(n)
        ) return Kind.WOMAN
        if (Regex("^(ابو|ابوه|الاب|الملك|الامير|الساحر|المعلم|القبطان|" +
                "الحارس|الصياد)|king|prince|father|dad|captain|wizard|uncle").containsMatchIn(n)
        ) return Kind.MAN
        /**
         * Female nouns are tried on the first word and on the whole name, so "الملكه" alone or as
         * the start of a longer name both count.
         */
        if (F_NOUNS.containsMatchIn(first) || F_NOUNS.containsMatchIn(n)) return Kind.WOMAN
        if (first in F_NAMES) return Kind.WOMAN
        val said = Regex("(قالت|ردت|صاحت|سالت|همست)\\s*$|\\bshe\\b")
        /**
         * Only the last 25 characters of the normalised context are searched, so only a verb right
         * before the tag, such as "قالت", decides.
         */
        if (said.containsMatchIn(ctx.takeLast(25))) return Kind.WOMAN
        /**
         * Ending-based fallback for first words longer than two characters; M_END_EXCEPT members
         * are skipped.
         */
        if (first.length > 2 && (first.endsWith("") || first.endsWith("") || first.endsWith(""))
            && first !in M_END_EXCEPT && !first.startsWith("")
        ) return Kind.WOMAN
        /**
         * Any name that no rule claims is treated as male.
         */
        return Kind.MAN
    }

    /**
     * Keeps the leading words up to the first one whose normalised form matches MANNER, and drops
     * that word and all after it. If the very first word matches, the result is empty, and callers
     * then supply a placeholder name.
     */
    fun cleanName(raw: String): String {
        val words = raw.trim().split(Regex("")).filter { it.isNotBlank() }
        val kept = ArrayList<String>()
        for (w in words) {
            if (MANNER.containsMatchIn(LtSfx.Cues.norm(w))) break
            kept.add(w)
        }
        return kept.joinToString(" ")
    }

    /** يضيف وسوم الأصوات إلى الأقوال المعروفة إن لم يكن النص موسومًا. */
    fun autoTag(text: String): String {
        // Text that already has tags is returned unchanged, so tags written by the model are never
        // wrapped twice.
        if (text.contains("[voice:")) return text
        // The Arabic patterns are blank in this tree: a blank pattern tags nothing.
        var out = if (SAY_AR.pattern.isEmpty()) text else SAY_AR.replace(text) { m ->
            val beforeAto = m.groupValues[1].endsWith("") || m.groupValues[1] == ""
            var n = cleanName(m.groupValues[2])
            if (n.isEmpty()) n = if (beforeAto) "she" else ""
            // Takes the match text up to one character before the quote group, which keeps the
            // lead-in without the opening quote mark.
            val colon = m.value.substring(0, m.groups[3]!!.range.first - m.range.first - 1)
            "${colon.trimEnd()} [voice:char=${n}${if (beforeAto) ",kind=woman" else ""}]" +
                "${m.groupValues[3]}[/voice]"
        }
        out = if (AFTER_AR.pattern.isEmpty()) out else AFTER_AR.replace(out) { m ->
            val v = m.groupValues[2]
            val beforeAto = v.endsWith("") || v == ""
            var n = cleanName(m.groupValues[3])
            if (n.isEmpty()) n = if (beforeAto) "she" else ""
            "[voice:char=${n}${if (beforeAto) ",kind=woman" else ""}]" +
                "${m.groupValues[1]}[/voice] $v ${m.groupValues[3]}"
        }
        // Runs before SAY_EN and moves the quote into a tag followed by the verb and name. The
        // tagged quote loses its marks, so SAY_EN cannot match it again. ",kind=woman" is added
        // only when the lower-cased name is in F_NAMES.
        out = AFTER_EN.replace(out) { m ->
            val gk = if (m.groupValues[3].lowercase() in F_NAMES) ",kind=woman" else ""
            "[voice:char=${m.groupValues[3]}$gk]${m.groupValues[1]}[/voice] " +
                "${m.groupValues[2]} ${m.groupValues[3]}"
        }
        // Rewrites `John said, "Come here"` as `John said: [voice:char=John]Come here[/voice]`,
        // dropping the optional comma or colon and the quote marks.
        out = SAY_EN.replace(out) { m ->
            "${m.groupValues[1]} ${m.groupValues[2]}: " +
                "[voice:char=${m.groupValues[1]}]${m.groupValues[3]}[/voice]"
        }
        return out
    }

    /**
     * Walks the TAG matches in order, emitting narration for the gaps and a speech Seg for each
     * tag, so the output keeps document order.
     */
    fun parse(text0: String): List<Seg> {
        val text = autoTag(text0)
        val out = ArrayList<Seg>()
        var last = 0
        for (m in TAG.findAll(text)) {
            if (m.range.first > last) {
                val seg = text.substring(last, m.range.first)
                if (seg.isNotBlank()) out.add(Seg(seg.trim()))
            }
            val attrs = attrs(m.groupValues[1])
            // When a tag has no usable name attribute, the speaker name becomes "?".
            val ch = (attrs["char"] ?: attrs["name"] ?: attrs[""] ?: "?").trim()
            val speech = m.groupValues[2].trim()
            // A tag with only whitespace yields no Seg, but the narration around it is still kept.
            if (speech.isNotBlank()) {
                val kindAttr = attrs["kind"] ?: attrs[""] ?: attrs["gender"] ?: attrs["type"]
                // Up to 40 characters before the tag are passed to kindOf as context, fewer near
                // the start of the text.
                val around = text.substring(maxOf(0, m.range.first - 40), m.range.first)
                out.add(Seg(speech, ch, kindOf(ch, kindAttr, around)))
            }
            // Narration resumes right after the closing tag.
            last = m.range.last + 1
        }
        if (last < text.length) {
            val tail = text.substring(last)
            if (tail.isNotBlank()) out.add(Seg(tail.trim()))
        }
        return out
    }

    /**
     * Each part is split once at its separator; keys are lower-cased and values trimmed and
     * unquoted. If a key repeats, toMap keeps the last value.
     */
    private fun attrs(s: String): Map<String, String> =
        s.split(Regex("")).mapNotNull { part ->
            val kv = part.split(*charArrayOf(), limit = 2)
            if (kv.size == 2) kv[0].trim().lowercase() to kv[1].trim().trim('"', '\'')
            else if (part.isNotBlank()) "" to part.trim() else null
        }.toMap()

    // The spacing pattern is blank in this tree, and a blank pattern would space out every
    // character, so only the tags are removed.
    fun strip(text: String): String =
        ANY_TAG.replace(text, "").trim()

    // ── هل قيل السطر؟ ────────────────────────────────────────────────────
    fun alreadySaid(said: String, line: String): Boolean {
        val p = LtSfx.Cues.norm(line).trim()
        val saidN = LtSfx.Cues.norm(said)
        // Compares only the first 18 normalised characters of the line, and lines shorter than 6
        // characters are never treated as said. A 30-character line counts as said if its first 18
        // characters appear anywhere in said.
        return p.length >= 6 && saidN.contains(p.take(18))
    }

    /**
     * idx is the order in which the Cast first saw the character.
     */
    data class Voice(val name: String, val kind: Kind, val pitch: Float,
                     val speed: Float, val gemini: String, val idx: Int = 0)

    /**
     * Holds the voices for one story. Every method synchronises on the instance, so the map and
     * the counters always change together.
     */
    class Cast {
        /**
         * Keyed by keyOf(name) and kept in insertion order.
         */
        private val voices = LinkedHashMap<String, Voice>()
        /**
         * Counts the characters created so far for each voice kind; the count picks the pitch
         * variation and the pool entry.
         */
        private val perKind = HashMap<Kind, Int>()
        @Synchronized fun clear() { voices.clear(); perKind.clear() }
        @Synchronized fun size() = voices.size
        @Synchronized
        fun voiceFor(name: String, kind: Kind): Voice {
            val k = keyOf(name)
            // The first call for a name fixes its voice, so a later call with a different kind
            // gets the cached Voice back.
            voices[k]?.let { return it }
            val voiceKind = if (kind == Kind.NARRATOR) Kind.MAN else kind
            val n = perKind[voiceKind] ?: 0
            // n is zero-based: the first WOMAN gets n = 0 and the second gets n = 1.
            perKind[voiceKind] = n + 1
            val pool = GEMINI.getValue(voiceKind)
            // The pitch is the base value for the kind times VAR[n % 4], kept within 0.6..1.9. For
            // example, the third WOMAN (n = 2) gets 1.38 × 1.08 = 1.4904 and "Despina", and the
            // fifth MAN (n = 4) wraps back to 0.80 and "Charon".
            val v = Voice(
                name = name, kind = voiceKind,
                pitch = (PITCH.getValue(voiceKind) * VAR[n % VAR.size]).coerceIn(0.6f, 1.9f),
                speed = SPEED.getValue(voiceKind), gemini = pool[n % pool.size],
                idx = voices.size)
            voices[k] = v
            return v
        }
    }

    /**
     * getValue is used on these maps, so every Kind must have an entry; all seven do.
     */
    private val PITCH = mapOf(Kind.MAN to 0.80f, Kind.WOMAN to 1.38f, Kind.BOY to 1.60f,
        Kind.GIRL to 1.70f, Kind.OLD_MAN to 0.72f, Kind.OLD_WOMAN to 1.12f,
        Kind.NARRATOR to 1.0f)
    private val SPEED = mapOf(Kind.MAN to 0.96f, Kind.WOMAN to 1.04f, Kind.BOY to 1.12f,
        Kind.GIRL to 1.12f, Kind.OLD_MAN to 0.80f, Kind.OLD_WOMAN to 0.82f,
        Kind.NARRATOR to 1.0f)
    /**
     * Pools are indexed by n modulo their size, so characters beyond the pool length reuse names.
     */
    private val GEMINI = mapOf(
        Kind.MAN to listOf("Charon", "Fenrir", "Orus", "Iapetus"),
        Kind.WOMAN to listOf("Kore", "Aoede", "Despina", "Callirrhoe"),
        Kind.BOY to listOf("Puck", ""),
        Kind.GIRL to listOf("Leda", "Laomedeia"),
        Kind.OLD_MAN to listOf("Algenib", "Gacrux"),
        Kind.OLD_WOMAN to listOf("Sulafat", "Vindemiatrix"),
        Kind.NARRATOR to listOf(""))
    /**
     * Cycled by the per-kind counter so that characters of the same kind differ slightly in pitch.
     */
    private val VAR = floatArrayOf(1.00f, 0.92f, 1.08f, 0.96f)

    // ── أصوات السحابة ─────────────────────────────────────────────────────
    /** أسماء الأصوات السحابية الأنثوية. */
    private val CLOUD_F = setOf("Rachel", "Bella", "Domi", "Elli", "Reem", "Layan", "Alia",
        "Huda", "Nour", "Rania", "Fatima", "Dina", "Jacqueline", "Cathy", "Kore",
        "Aoede", "Despina", "Callirrhoe", "Leda", "Laomedeia", "Sulafat", "Vindemiatrix",
        "", "Autonoe", "Erinome", "Achernar", "Gacrux", "Pulcherrima")

    /** أصوات ElevenLabs الافتراضية. */
    val ELEVEN_VOICES: List<LtTts.Voice> = listOf(
        "Adam" to "", "Antoni" to "", "Josh" to "", "Arnold" to "",
        "Rachel" to "", "Bella" to "", "Domi" to "", "Elli" to "")
        .map { (n, id) -> LtTts.Voice(id, n, "") }

    /** تعليمات وسم أصوات الشخصيات للنموذج. */
    fun prompt(): String =
        "- CHARACTER VOICES (stories): put EVERY spoken line of a character inside a " +
        "voice tag, the narration stays outside: قال محمد: " +
        "[voice:char=محمد,kind=man]يا الربع تعالوا[/voice] فردت سارة: " +
        "[voice:char=سارة,kind=girl]جاية![/voice]. kind is one of man, woman, boy, " +
        "girl, old_man, old_woman. Use the same name spelling for a character the " +
        "whole story. The tags are removed; each character speaks in its own voice. "

    /** هل اسم الصوت أنثوي؟ null إن تعذّر الحكم. */
    fun voiceFemale(name: String): Boolean? {
        val n = name.lowercase()
        // Explicit female markers are checked first and return true before any other pattern is
        // tried.
        if (Regex("female|#f\\b|_f\\b|-f-|woman").containsMatchIn(n)) return true
        if (Regex("").containsMatchIn(n)) return false
        if (Regex("").containsMatchIn(n)) return true
        if (Regex("").containsMatchIn(n)) return false
        // Names that no pattern recognises give null, which the pickers treat as unknown gender.
        return null
    }

    /**
     * يختار صوتًا هاتفيًّا: يقدّم أصوات local، يستثني المستبعد ويطابق الجنس إن عُرف.
     */
    fun pickPhoneVoice(names: List<String>, exclude: String?, kind: Kind, index: Int): String? {
        val female = kind == Kind.WOMAN || kind == Kind.GIRL || kind == Kind.OLD_WOMAN
        // false sorts before true, so names containing "local" come first, with alphabetical order
        // inside each group.
        val sorted = names.distinct().sortedWith(compareBy({ !it.contains("local") }, { it }))
        val pool = sorted.filter { it != exclude }
        if (pool.isEmpty()) return null
        var band = pool.filter {
            val f = voiceFemale(it); f == female
        }
        if (band.isEmpty()) {
            // بلا تطابق: الأصوات مجهولة الجنس، معكوسة للذكور.
            val unknown = pool.filter { voiceFemale(it) == null }
            // Reversing the list for male characters means male and female speakers draw from
            // opposite ends of the unknown-gender voices.
            band = if (female) unknown else unknown.reversed()
        }
        // The last resort is any voice that isn't excluded, whatever its gender.
        if (band.isEmpty()) band = pool
        // The index wraps: with three candidates, index 4 picks the second one.
        return band[index % band.size]
    }

    /** يختار صوت سحاب متاحًا: يفصل في الجنس (إن عُرف) ويدوّر على القائمة. */
    fun pickCloudVoice(voices: List<LtTts.Voice>, lang: String, exclude: String?,
        kind: Kind, index: Int): String? {
        val female = kind == Kind.WOMAN || kind == Kind.GIRL || kind == Kind.OLD_WOMAN
        val langOk = voices.filter { it.lang == "" || it.lang == lang }
        // exclude is compared with both id and name, so either form removes the voice.
        val pool = langOk.filter { it.id != exclude && it.name != exclude }
        if (pool.isEmpty()) return null
        val band = pool.filter { (it.name in CLOUD_F) == female }
        // Unlike the phone picker, there is no unknown-gender band; an empty gender band falls
        // straight back to the whole language-filtered pool.
        return (band.ifEmpty { pool })[index % (band.ifEmpty { pool }).size].id
    }

    // ── المقاطع الحية والتبديل ────────────────────────────────────────────
    /** موضع قول مع فعله واسم قائله. */
    class Hit(val range: IntRange, val verb: String, val name: String)

    private val INTRO = Regex("")
    private val PRE = Regex("")

    /**
     * مقاطع أقوال الشخصيات في النص مع مواضعها ومتكلّميها.
     */
    fun liveSpans(s: String, prevName: (verb: String) -> String? = { null }): List<Span> {
        // النوع من سياق النص بعد الاسم (الصغير/الولد → ولد، الصغيره/البنت → بنت).
        fun ctxKind(text: String, name: String, kind: Kind): Kind {
            val q = Regex.escape(LtSfx.Cues.norm(name).removePrefix(""))
            // A name followed by "الصغير" or "الولد" in the text makes the speaker a BOY, and
            // "الصغيره" or "البنت" makes them a GIRL; otherwise the kind passed in is kept.
            if (Regex("" + q + "" + q + "\\s+(الصغير|الولد)").containsMatchIn(text)) return Kind.BOY
            if (Regex("" + q + "" + q + "\\s+(الصغيره|البنت)").containsMatchIn(text)) return Kind.GIRL
            return kind
        }

        // PRE puts the name in group 1 and the verb in group 2.
        val pre0 = PRE.findAll(s).filter { LtSfx.Cues.norm(it.groupValues[1]) !in NOT_NAMES }
            .map { Hit(it.range, it.groupValues[2], it.groupValues[1]) }.toList()
        // INTRO reverses the groups. Any INTRO hit that overlaps a PRE hit is dropped, so PRE
        // wins.
        val intro0 = INTRO.findAll(s).map { Hit(it.range, it.groupValues[1], it.groupValues[2]) }
            .filter { i -> pre0.none { p -> p.range.first <= i.range.last && i.range.first <= p.range.last } }
            .toList()
        val hits = (pre0 + intro0).sortedBy { it.range.first }
        val nStr = LtSfx.Cues.norm(s)
        // Remembers the last named speaker for each gender (true means female), used to fill in
        // hits with no name.
        val lastByGender = HashMap<Boolean, String>()
        val out = ArrayList<Span>()
        hits.forEachIndexed { i, h ->
            val st = h.range.last + 1
            var en = hits.getOrNull(i + 1)?.range?.first ?: s.length
            val close = Regex("").find(s, st)?.let { it.range.last + 1 }
            // When a closing match lies before the next hit, the span ends there. If the last hit
            // has none, its end is -1, meaning the speech is still open, and spanToSwap ignores
            // such spans.
            if (close != null && close <= en) en = close
            else if (i >= hits.size - 1) en = -1
            val verb = h.verb
            val segs = cleanName(h.name.trim()).split(Regex(""))
            var name = if (segs.size > 1 &&
                LtSfx.Cues.norm(segs[0]) in setOf("", "", "",
                    "", "", "",
                    "", "",
                    "", "")) "${segs[0]} ${segs[1]}"
            else segs[0]
            if (name.startsWith("") && name.length > 3 && LtSfx.Cues.norm(name).startsWith(""))
                name = ""
            val femUnknown = verb.endsWith("") || verb == ""
            // A missing or one-character name is filled from prevName(verb), then from the last
            // speaker of the same gender, then from a placeholder.
            if (name.isBlank() || name.length < 2) {
                name = prevName(verb)
                    ?: lastByGender[femUnknown] ?: if (femUnknown) "she" else ""
            }
            // مقطع قول فارغ يُتجاوز.
            if (en < 0 || s.substring(st, en).isNotBlank()) {
                // If the verb marks a female speaker but the name alone would give MAN, "woman" is
                // passed as the attribute; ctxKind may still change the result to BOY or GIRL.
                val kindFinal = ctxKind(nStr, name, kindOf(name,
                    if (femUnknown && kindOf(name, null) == Kind.MAN) "woman" else null))
                // Placeholder names are not remembered as speakers.
                if (name != "she" && name != "")
                    lastByGender[kindFinal == Kind.WOMAN || kindFinal == Kind.GIRL ||
                        kindFinal == Kind.OLD_WOMAN] = name
                out.add(Span(st, en, name, kindFinal))
            }
        }
        return out
    }

    /** محرّك الشخصيات في الوضع الحي: المحرّكات المحلّية فقط، وإلّا الهاتف. */
    fun liveCharEngine(chosen: String): String =
        if (chosen == "sherpa" || chosen == "espeak") chosen else "phone"

    /**
     * Offsets index the raw string; end is exclusive, and -1 means the speech is still open.
     */
    data class Span(val start: Int, val end: Int, val name: String, val kind: Kind)

    enum class Swap { WAIT, HOLD, SWAP, SKIP }
    /** قرار التبديل عند بلوغ موضع المقطع. */
    fun swapDecision(bestRel: Long, nextRel: Long?, tMs: Long, aheadMs: Long,
        markPos: Int, firstByteMs: Long): Swap = when {
        // Both tolerances grow with markPos. With markPos 5000 and bestRel 2000, the result is
        // WAIT while t is under 1700, and SKIP after 2400 if no first byte has arrived. Otherwise
        // it is SWAP when the next audio is within aheadMs, SKIP when the first byte took at least
        // 450 ms, and HOLD in every other case.
        tMs < bestRel - 60L * markPos / 1000 -> Swap.WAIT
        tMs > bestRel + 80L * markPos / 1000 && firstByteMs == 0L -> Swap.SKIP
        nextRel != null && nextRel <= aheadMs -> Swap.SWAP
        firstByteMs >= 450 -> Swap.SKIP
        else -> Swap.HOLD }

    /**
     * Converts milliseconds to an interleaved sample count, truncated. For example, 250 ms at
     * 24000 Hz on one channel adds 6000.
     */
    fun frameOf(base: Long, relMs: Int, rate: Double, channels: Int): Long =
        base + (relMs * rate * channels / 1000.0).toLong()

    /** أهدأ موضع قرب الحدّ: أدنى طاقة لنافذة قصيرة ضمن نطاق الانزلاق. */
    fun quietFrame(pcm: ByteArray, base: Long, bound: Long, rate: Int, slideMs: Int = 250): Long {
        // Reads the buffer as 16-bit samples, two bytes each.
        val frames = pcm.size / 2
        val win = rate / 50 // نافذة 20ms
        // A buffer shorter than one 20 ms window leaves the boundary as it is.
        if (frames < win) return bound
        val b = bound - base
        // Converts the slide to samples: 250 ms at 24000 Hz is 6000 on each side of the boundary.
        val half = rate.toLong() * slideMs / 1000
        // The search range is clamped so that each window still fits inside the buffer.
        val lo = (b - half).coerceIn(0L, (frames - win).toLong()).toInt()
        val hi = (b + half).coerceIn(0L, (frames - win).toLong()).toInt()
        var best = bound
        var bestE = Long.MAX_VALUE
        var i = lo
        while (i <= hi) {
            var e = 0L
            var k = i
            while (k < i + win) {
                // Builds a little-endian signed sample: the low byte is masked to unsigned and the
                // sign comes from the high byte.
                val v = ((pcm[k * 2].toInt() and 0xFF) or (pcm[k * 2 + 1].toInt() shl 8)).toLong()
                e += v * v
                // Steps by two, so each window's energy is summed over every second sample.
                k += 2
            }
            // The strict less-than keeps the earliest of equally quiet windows.
            if (e < bestE) { bestE = e; best = base + i }
            // Moves by a quarter window, 5 ms, between candidate positions.
            i += win / 4
        }
        return best
    }

    /** أوّل مقطع يحوي الموضع ولم يُبدَّل بعد. */
    fun spanToSwap(spans: List<Span>, markPos: Int, done: Set<Int>): Span? =
        spans.firstOrNull { sp ->
            sp.end >= 0 && markPos >= sp.start && markPos < sp.end && sp.start !in done
        }
}
