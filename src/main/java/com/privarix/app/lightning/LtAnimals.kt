/*
 * Maps free text to animal ids using a fixed word table. Each WORDS entry pairs a pipe-separated
 * list of Arabic and English forms with an id; STEMS compiles those lists into whole-word
 * patterns, and IDS collects the ids. animalOf matches one word, trying it with common prefixes
 * removed. fromUser normalizes user text and accepts an animal word only when it is addressed and
 * not negated. fromTag reads an "[animal: id]" tag in a model reply, and strip removes such tags.
 */
package com.privarix.app.lightning

object LtAnimals {
    /**
     * Each first part is used as a regex alternation. Entries are tried in list order, so the
     * first entry that matches a word decides its id.
     */
    val WORDS: List<Pair<String, String>> = listOf(
        Pair("كلب|كلبه|جرو|جروه|كليب|chien|dog|puppy|doggy", "dog"),
        Pair("قط|قطو|قطوه|قطه|بسه|بسيس|بسوه|هر|هره|cat|kitty|pussycat", "cat"),
        Pair("حمار|حماره|جحش|حمير|بغل|بغله|donkey|ass|jackass|mule|burro", "donkey"),
        Pair("بقره|بقر|ثور|cow|bull", "cow"),
        Pair("خروف|خاروف|نعجه|غنم|طلي|sheep|lamb", "sheep"),
        Pair("تيس|عنز|عنزه|معزه|ماعز|goat", "goat"),
        Pair("ديك|rooster", "rooster"),
        Pair("دجاجه|ديايه|دياي|دجاج|chicken|hen", "chicken"),
        Pair("اسد|lion", "lion"),
        Pair("ذيب|ذئب|ديب|wolf", "wolf"),
        Pair("بطه|بط|duck", "duck"),
        Pair("ضفدع|ضفدعه|علجوم|frog|toad", "frog"),
        Pair("حصان|خيل|فرس|horse|pony", "horse_neigh"),
        Pair("جمل|ناقه|camel", "camel"),
        Pair("قرد|قرده|سعدان|monkey|ape|baboon", "monkey"),
        Pair("خنزير|pig|hog|swine", "pig"),
        Pair("بومه|بوم|owl", "owl"),
        Pair("غراب|crow|raven", "crow"),
        Pair("نمر|tiger", "tiger_growl"),
        Pair("دب|دبه|bear", "bear_growl"),
        Pair("فيل|فيله|elephant", "elephant"),
        Pair("حمامه|pigeon", "pigeon_coo"),
        Pair("ثعبان|حيه|افعى|snake", "snake_hiss"),
        Pair("ببغاء|ببغا|درره|parrot", "parrot"),
        Pair("ذبانه|ذبابه|ذباب|fly", "fly_buzz"),
        Pair("بعوضه|ناموسه|ناموس|mosquito", "mosquito"),
        Pair("نحله|bee", "bee"),
        Pair("تمساح|تماسيح|تمسوح|crocodile|crocodiles|croc", "crocodile"),
        Pair("قاطور|قواطير|اليغيتور|اليغاتور|اليجاتور|اليجيتور|الليغيتور|الليجاتور|alligator|alligators|gator", "alligator"),
        Pair("اوركا|orca", "orca"),
        Pair("بطريق|penguin", "penguin"),
        Pair("طوقان|toucan", "toucan"),
        Pair("وزغ|وزغه|بريص|gecko|lizard", "gecko"),
        Pair("صقر|شاهين|hawk|falcon", "hawk"),
        Pair("بايسون|جاموس|bison|buffalo", "bison"),
        Pair("زيز|زوز|cicada", "cicada"),
        Pair("kookaburra", "kookaburra"),
        Pair("فار|فأر|mouse", "mouse_squeak"),
        Pair("ضبع|ضباع|hyena|hyenas", "hyena"),
        Pair("طاووس|طاؤوس|peacock|peafowl", "peacock"),
        Pair("elk|stag", "elk"),
        Pair("شمبانزي|شمبانزى|chimp|chimpanzee", "chimp"),
        Pair("جيبون|gibbon|siamang", "siamang"),
        Pair("howler", "howler_monkey"),
        Pair("باندا|panda", "panda"),
        Pair("جاكوار|جاغوار|jaguar", "jaguar"),
        Pair("كركي", "crane"),
        Pair("بجعه|بجع|swan", "black_swan"),
        Pair("grizzly", "grizzly"),
        Pair("عقعق|magpie", "magpie"),
        Pair("كوكاتو|cockatoo", "cockatoo"),
        Pair("كاسواري|كسواري|كاسوار|كازواري|cassowary|cassowaries", "cassowary"),
        Pair("هيبو|hippo|hippos|hippopotamus", "hippo"),
        Pair("فلامنغو|فلامينغو|فلامنجو|فلامينجو|نحام|flamingo|flamingos", "flamingo"),
        Pair("قيوط|كايوتي|كايوت|كويوت|coyote|coyotes", "coyote"),
        Pair("ثعلب|ثعلبه|ثعالب|حصني|fox|foxes|vixen", "red_fox"),
        Pair("kea", "kea"),
        Pair("hornbill", "hornbill"),
        Pair("ماكاو|مكاو|macaw|macaws", "macaw"),
        Pair("كوالا|كواله|koala|koalas", "koala"),
        Pair("هدهد|هداهد|hoopoe|hoopoes", "hoopoe"),
        Pair("bellbird", "bellbird"),
        Pair("بوتو|potoo", "potoo"),
        Pair("موظ|moose", "moose"),
        Pair("ليمور|ليمورات|lemur|lemurs", "lemur"),
        Pair("lyrebird", "lyrebird"),
    )

    val IDS: Set<String> = WORDS.map(Pair<String, String>::second).toSet()

    // Matches a tag such as "[animal: dog]" in a model reply
    private val TAG = Regex("\\[\\s*animal\\s*:\\s*([a-z_]{2,16})\\s*]"
    )
    /**
     * fromUser looks for these only among the two words right before the animal word.
     */
    private val NEG = setOf(
        "مو",
        "مب",
        "مش",
        "ما",
        "مانت",
        "مانك",
        "لست",
        "ليس",
        "مهوب",
        "not",
        "never",
        "isn't",
        "aren't",
        "no",
        "ain't",
        "don't",
    )
    /**
     * fromUser looks for these among the three words before the animal word.
     */
    private val ADDRESS = setOf(
        "انت",
        "انتي",
        "انتى",
        "انتو",
        "انتم",
        "يا",
        "ياا",
        "شكلك",
        "وجهك",
        "صوتك",
        "ريحتك",
        "كانك",
        "كأنك",
        "زي",
        "مثل",
        "شبه",
        "تشبه",
        "صرت",
        "صاير",
        "طلعت",
        "طالع",
        "هو",
        "هي",
        "ولد",
        "بنت",
        "you",
        "you're",
        "youre",
        "ur",
        "u",
    )
    /**
     * The anchored group makes the alternation cover the whole word, so "dog" matches but "dogs"
     * does not.
     */
    private val STEMS = WORDS.map { Pair(Regex("^(?:${it.first})$"), it.second) }

    fun animalOf(w0: String): String? {
        // Builds up to nine candidates: the word as is, without a leading "و", and without a
        // leading "يا". Each of these is also tried without "ال", and without "ك" followed by
        // "ال". distinct drops repeats and keeps the unchanged word first.
        val variants = listOf(w0, w0.removePrefix("و"), w0.removePrefix("يا")).flatMap { base ->
            listOf(base, base.removePrefix("ال"), base.removePrefix("ك").removePrefix("ال"))
        }.distinct()
        // Candidates shorter than two characters are skipped, so stripping a word down to one
        // letter cannot match.
        for (word in variants) {
            for ((stem,
                     id) in STEMS) if (word.length >= 2 && stem.matches(word)) return id
        }
        return null
    }

    // An animal word counts only when it is addressed to someone and not negated just before it
    fun fromUser(t: String): String? {
        val words = norm(t)
        if (words.isEmpty()) return null
        // For "you're not a dog", the words are [you're, not, a, dog]. "you're" is among the three
        // words before "dog", but "not" is among the two, so the word is skipped and null is
        // returned. "you are a dog" returns "dog".
        for (i in words.indices) {
            val id = animalOf(words[i]) ?: continue
            val before = words.subList(maxOf(0, i - 3), i)
            // A word starting with "يا" and longer than three characters counts as addressed on
            // its own.
            val looksLikeAddress = (words[i].startsWith(
                "يا"
            ) && words[i].length > 3) || before.any { it in ADDRESS }
            if (!looksLikeAddress) continue
            val beforeTwo = words.subList(maxOf(0, i - 2), i)
            if (beforeTwo.any { it in NEG }) continue
            return id
        }
        return null
    }

    fun fromTag(reply: String): String? {
        // Only the first tag is read.
        val captured = TAG.find(reply)?.groupValues?.get(1)?.lowercase() ?: return null
        // A capture that is not an id goes through animalOf, so "[animal: puppy]" gives "dog";
        // unmatched words give null.
        return if (captured in IDS) captured else animalOf(captured)
    }

    /**
     * Removes every tag but leaves the spaces around it.
     */
    fun strip(t: String): String = TAG.replace(t, "")

    /**
     * Removes Arabic diacritics and tatweel and unifies letter variants. Apostrophes are kept, so
     * forms like "isn't" can still match NEG.
     */
    private fun norm(s: String): List<String> =
        s.lowercase().replace(Regex("[\u064b-\u0652\u0640]"), "")
            .replace(Regex("[أإآ]"), "ا")
            .replace('ة', 'ه').replace('ى', 'ي')
            .replace(Regex("[^\\p{L}\\p{N}' ]"), " ")
            .split(Regex("\\s+")).filter { !it.isBlank() }
}
