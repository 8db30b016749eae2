/*
 * Maps one user utterance to a sound-cue name, or null, by regex matching on normalized text. Joke
 * cues are checked first, then questions are rejected, then emotional categories are tried in a
 * fixed priority. The only state is jokeArmed, which carries a joke intro into the next utterance,
 * so one instance should follow one conversation and reset() clears it between conversations.
 */
package com.privarix.app.lightning

class LtUserCues {
    // set after a joke intro that did not yet carry the joke itself
    private var jokeArmed = false

    fun reset() { jokeArmed = false }

    fun utterance(raw: String): String? {
        val s = LtSfx.Cues.norm(raw).trim()
        if (s.isBlank()) return null
        val words = s.split(Regex("\\s+")).size

        // Meta utterances return before the joke checks, so they leave jokeArmed unchanged.
        if (LtReact.isMeta(raw)) return null

        JOKE_INTRO.find(s)?.let { m ->
            val rest = s.substring(m.range.last + 1).trim().split(Regex("\\s+"))
                .filter { it.isNotBlank() }
            // An intro followed by six or more words holds the joke itself and laughs now; a
            // shorter remainder, even none, arms the next utterance.
            jokeArmed = rest.size < 6
            return if (rest.size >= 6) "laugh" else null
        }
        // One- or two-word replies leave the cue armed; three or four words disarm it silently;
        // five or more disarm it and laugh.
        if (jokeArmed && words >= 3) {
            jokeArmed = false
            return if (words >= 5) "laugh" else null
        }
        if (JOKE_OPEN.containsMatchIn(s) && words >= 6) return "laugh"

        // Questions are rejected only after the joke checks, so a joke phrased as a question still
        // laughs.
        if (LtReact.isQuestion(raw)) return null

        // Order sets priority: an utterance matching both SAD and WIN, such as "i won but he
        // died", returns "sad".
        if (SAD.containsMatchIn(s)) return "sad"
        if (WIN.containsMatchIn(s)) return "cheer"
        if (GOOD_NEWS.containsMatchIn(s)) return "applause"
        if (BIRTHDAY.containsMatchIn(s)) return "party_horn"
        if (CHEER.containsMatchIn(s)) return "cheer_small"
        if (GAME_LOST.containsMatchIn(s)) return "crowd_aww"
        return null
    }

    companion object {
        private val JOKE_INTRO = Regex(
            "((بقول|ابي اقول|راح اقول|خلني اقول|اقول|اقولك|عندي|اسمع|تبي|تبغى|ابغى اقول|بغيت اقول)( لك| لكم)? (هذي |ذي |وحده |وحد )?نكت(ه|ي))" +
                "|let me tell you a joke|i (have|got) a joke|wanna hear a joke|want to hear a joke|here'?s a joke|listen to this joke")
        /**
         * Patterns starting with ^ match only at the utterance start, while the others match
         * anywhere in the normalized text.
         */
        private val JOKE_OPEN = Regex(
            "^(مره|مرّه) (واحد|وحده|في واحد|كان في|محشش|بخيل|غبي|صعيدي|مدرس|طالب)" +
                "|^(a|this) (guy|man|horse) walks into|^so a (guy|man) ")
        private val WIN = Regex(
            "^(انا )?(فزت|ربحت|نجحت|غلبتك|كسبت)" +
                "|\\bانا فزت|نجحت في|تخرجت|توظفت|حصلت الوظيفه" +
                "|i (won|win|passed|got the job)|i beat you|we won")
        private val GOOD_NEWS = Regex(
            "(تزوجت|خطبت|انقبلت|ترقيت|جاني ولد|جاتني بنت|اشتريت (سياره|بيت))" +
                "|i got (married|engaged|promoted|accepted)")
        private val BIRTHDAY = Regex(
            "عيد ميلادي|اليوم ميلادي|my birthday|it'?s my birthday")
        private val CHEER = Regex(
            "^(يس+|ياي+|ييي+|هيي+|يا سلام|وناسه|yes+|yay+|woo+|let'?s go+|wohoo+)\\b")
        private val SAD = Regex(
            "(توفي|توفت|توفى|مات (ابوي|جدي|خالي|عمي|صديقي|ربعي)|ماتت|الله يرحم" +
                "|انا حزين|انا زعلان|متضايق|خبر حزين|انفصلت" +
                "|passed away|died|i'?m (so )?sad|sad news|i'?m depressed)")
        private val GAME_LOST = Regex(
            "^(انا )?(خسرت|خربت)|^i lost\\b|^oh no\\b|^يا خساره")
    }
}
