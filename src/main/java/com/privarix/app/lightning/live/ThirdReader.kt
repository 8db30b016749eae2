/*
 * Decides whether a screen reader is probably speaking by turning accessibility events into timed
 * Speech windows and combining them with playback on/off signals. All of this shares one
 * synchronized state. onEvent drops blank, internal-looking, caption-echo and repeated text, then
 * stores the newest Speech. Its end time is estimated from the text length. active checks whether
 * a given time falls in that window, and a playback stop can end the window early. A second
 * playback source is tracked separately through onOtherPlayback and otherActive, and reset clears
 * both.
 */
package com.privarix.app.lightning.live

import android.media.AudioAttributes

object ThirdReader {

    /**
     * at is when onEvent accepted the text, and until is at plus estimateMs of the text.
     */
    data class Speech(val at: Long, val until: Long, val text: String, val pkg: String, val type: Int)

    data class Player(val piid: Int, val usage: Int, val content: Int, val state: String)

    /**
     * others compares Player.usage against these two values to split players into media, voice and
     * everything else.
     */
    const val USAGE_MEDIA = 1
    const val USAGE_VOICE_COMM = 2
    const val USAGE_A11Y = 11
    const val VIEW_TEXT_CHANGED = 16
    const val VIEW_CLICKED = 1
    const val VIEW_SELECTED = 4
    const val VIEW_FOCUSED = 8
    const val WINDOW_STATE = 32
    const val NOTIFICATION = 64
    const val HOVER_ENTER = 128
    const val CONTENT_CHANGED = 2048
    const val A11Y_FOCUSED = 32768

    const val ANNOUNCEMENT = 16384

    /**
     * Caps how long an on state with no matching off counts as active, so a missed stop signal
     * cannot keep it true forever.
     */
    const val STUCK_MS = 15_000L
    const val START_MS = 350L
    /**
     * Worked example: 10 characters give 350 + 620 = 970 ms, and 140 or more characters hit the
     * 9,000 ms cap.
     */
    const val MS_PER_CHAR = 62L
    const val TAIL_MS = 300L
    const val MAX_MS = 9_000L

    private val WS = "\\s+".toRegex()

    private val PIID = "piid:(-?\\d+)".toRegex()

    // Event types whose text a screen reader would speak.
    val SPOKEN = setOf(
        VIEW_SELECTED, VIEW_FOCUSED, VIEW_TEXT_CHANGED,
        WINDOW_STATE, NOTIFICATION, HOVER_ENTER, ANNOUNCEMENT, A11Y_FOCUSED
    )

    /**
     * Newest accepted Speech, readable without the lock because it is volatile.
     */
    @Volatile var last: Speech? = null; private set

    val CAPTION_PKGS = listOf(listOf("com.hi" + "honor.magicvoice"),listOf("com.h" + "uawei.hiaction", "com.hu" + "awei.aicaption"),listOf("com.goo" + "gle.android.as", "com.google.audio.hearing.visualization.accessibility.scribe"),listOf("com.sa" + "msung.android.livetranscribe", "com.samsung.android.accessibility.livecal" + "ption"),listOf("com.m" + "iui.accessibility", "com.xia" + "omi.aiasst.vision")).flatten()

    val KNOWN_READERS = listOf("com.nirenr.talkman", "com.google.android.marvin.talkback", "com.android.talkback", "com.samsung.android.accessibility.talkback")
    private val CAPTION_RE = Regex("caption|subtitle|transcri", RegexOption.IGNORE_CASE)

    /**
     * onEvent discards text that looks like callback names, key codes or constant-style
     * identifiers.
     */
    private val INTERNAL = listOf(Regex("^on[A-Z][A-Za-z]+\\b"),Regex("\\bKEYCODE_[A-Z0-9_]+"),Regex("^(ACTION|TYPE|GESTURE)_[A-Z_]+"))

    /**
     * Last text seen from a caption package, used to ignore the same text arriving from another
     * package.
     */
    @Volatile private var captionText = ""

    @Volatile private var captionAt = 0L

    @Volatile private var playing = false

    @Volatile private var playingSince = 0L

    @Volatile private var playStoppedAt = 0L

    /**
     * Until playback has been reported once, active judges only by the Speech window.
     */
    @Volatile var playbackSeen = false; private set

    @Volatile private var otherOn = false

    @Volatile private var otherSince = 0L

    @Volatile private var otherStoppedAt = 0L

    @Volatile var events = 0; private set

    @Synchronized
    fun active(now: Long): Boolean {
        // After 15 s of unbroken playing, this shortcut stops applying and the Speech window
        // decides.
        if (playing && now - playingSince < STUCK_MS) return true
        val s = last ?: return false
        // The window allows 100 ms of slack before the start and TAIL_MS after the estimated end.
        if (now < s.at - 100 || now > s.until + TAIL_MS) return false
        // Example: speech runs 1000–2000 and playback stopped at 1500. That stop is later than
        // 1150, so at 1900 (past 1500 + 300) active returns false. A stop at 1100 predates the
        // speech, and the window stands.
        return !playbackSeen || playing || playStoppedAt <= s.at + 150 || now <= playStoppedAt + TAIL_MS
    }

    fun estimateMs(text: String): Long =
        (START_MS + text.trim().length * MS_PER_CHAR).coerceAtMost(MAX_MS)

    fun internal(s: String): Boolean = INTERNAL.any { it.containsMatchIn(s) }

    /**
     * Returns -1 when there is no match or the number overflows Int.
     */
    fun parsePiid(s: String): Int = PIID.find(s)?.groups?.get(1)?.value?.toIntOrNull() ?: -1

    private val STATE = "state:([a-z_]+)".toRegex()

    fun parseState(s: String): String = STATE.find(s)?.groups?.get(1)?.value ?: "?"

    fun spokenText(type: Int, texts: List<CharSequence?>, sequence: CharSequence?, textChanged: Boolean): String? {
        // CONTENT_CHANGED counts only when the caller reports that text changed.
        val live = type in SPOKEN || (type == CONTENT_CHANGED && textChanged)
        if (!live) return null
        // Uses the joined event texts and falls back to sequence only when they are empty.
        val text = texts.filterNotNull().joinToString(" ") { it.toString() }.trim().ifEmpty { sequence?.toString()?.trim().orEmpty() }
        val clean = text.replace(WS, " ")
        // Collapses whitespace runs, returns null for empty text and caps the result at 400
        // characters.
        return clean.takeIf { it.isNotEmpty() }?.take(400)
    }

    @Synchronized
    fun onEvent(type: Int, pkg: String, text: String, now: Long): Speech? {
        if (text.isBlank() || internal(text)) return null
        // Caption packages never yield a Speech, and their text is only remembered for the 3 s
        // echo check below.
        if (caption(pkg)) { captionText = text; captionAt = now; return null }
        if (captionText.isNotEmpty() && now - captionAt < 3_000 && text == captionText) return null
        // The same text within 400 ms of the last start is treated as a duplicate event.
        last?.let { if (it.text == text && now - it.at < 400) return null }
        events++
        val s = Speech(now, now + estimateMs(text), text, pkg, type)
        last = s
        return s
    }

    @Synchronized
    fun onPlayback(on: Boolean, now: Long) {
        // Edge-triggered, so repeated on calls keep the first playingSince and STUCK_MS counts
        // from it.
        if (on && !playing) {
            playing = true
            playingSince = now
            playbackSeen = true
        } else if (!on && playing) {
            playing = false
            playStoppedAt = now
        }
    }

    @Synchronized
    fun otherActive(now: Long): Boolean =
        (otherOn && now - otherSince < STUCK_MS) ||
        (!otherOn && otherStoppedAt > 0 && now - otherStoppedAt < TAIL_MS)

    @Synchronized
    fun onOtherPlayback(on: Boolean, now: Long) {
        if (on && !otherOn) {
            otherOn = true
            otherSince = now
        } else if (!on && otherOn) {
            otherOn = false
            otherStoppedAt = now
        }
    }

    @Synchronized
    fun resetOther() {
        otherOn = false
        otherSince = 0L
        otherStoppedAt = 0L
    }

    @Synchronized
    fun reset() {
        captionText = ""
        captionAt = 0L
        last = null
        playing = false
        playingSince = 0L
        playStoppedAt = 0L
        playbackSeen = false
        events = 0
        // The nested synchronized call takes the same object lock again, which the JVM allows.
        resetOther()
    }

    /**
     * Keeps every non-media, non-voice player, plus up to maxMedia media and maxVoice voice
     * players with the lowest piid. A negative limit makes take throw.
     */
    fun others(playback: List<Player>, maxMedia: Int, maxVoice: Int): List<Player> {
        val media = playback.filter { it.usage == USAGE_MEDIA }
        val voice = playback.filter { it.usage == USAGE_VOICE_COMM }
        val other = playback.filter { it.usage != USAGE_MEDIA && it.usage != USAGE_VOICE_COMM }
        return other + media.sortedBy { it.piid }.take(maxMedia) +
            voice.sortedBy { it.piid }.take(maxVoice)
    }

    /**
     * Keeps known readers that neither equal nor sit under a package in own, without blanks or
     * duplicates.
     */
    fun others(enabled: List<String>, own: Set<String>): List<String> =
        enabled.filter { it.isNotBlank() && knownReader(it) && own.none { o -> it == o || it.startsWith("$o.") } }.distinct()

    /**
     * Matches a listed package or a dotted subpackage of one, or any name containing caption,
     * subtitle or transcri in any case.
     */
    fun caption(pkg: String): Boolean = CAPTION_PKGS.any { pkg == it || pkg.startsWith("$it.") } || CAPTION_RE.containsMatchIn(pkg)

    fun knownReader(pkg: String): Boolean = KNOWN_READERS.any { pkg == it || pkg.startsWith("$it.") }

    /**
     * Prefix matches give a display name, and any other package is returned unchanged.
     */
    fun label(pkg: String): String = when {
        pkg.startsWith("com.ni" + "renr.talkman") -> "Comm" + "entary (Jie" + "shuo)"
        pkg.startsWith("com.go" + "ogle.android.marvin.talkback") || pkg == "com.android" + ".talkback" -> "Talk" + "Back"
        pkg.startsWith("com.sa" + "msung.android.accessibility.talk" + "back") -> "Talk" + "Back (Samsung)"
        else -> pkg
    }

    fun usageName(u: Int) = when (u) {
        AudioAttributes.USAGE_UNKNOWN -> "unknown"
        AudioAttributes.USAGE_MEDIA -> "media"
        AudioAttributes.USAGE_VOICE_COMMUNICATION -> "voice_call"
        AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING -> "call_signal"
        AudioAttributes.USAGE_ALARM -> "alarm"
        AudioAttributes.USAGE_NOTIFICATION -> "notification"
        AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> "ringtone"
        AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY -> "accessibility"
        AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE -> "navigation"
        AudioAttributes.USAGE_ASSISTANCE_SONIFICATION -> "sonification"
        AudioAttributes.USAGE_GAME -> "game"
        AudioAttributes.USAGE_ASSISTANT -> "assistant"
        else -> "usage$u"
    }

    fun contentName(c: Int) = when (c) {
        AudioAttributes.CONTENT_TYPE_SPEECH -> "speech"
        AudioAttributes.CONTENT_TYPE_MUSIC -> "music"
        AudioAttributes.CONTENT_TYPE_MOVIE -> "movie"
        AudioAttributes.CONTENT_TYPE_SONIFICATION -> "sonification"
        AudioAttributes.CONTENT_TYPE_UNKNOWN -> "unknown"
        else -> "content$c"
    }

    /**
     * Example: a player with piid 5, media usage, music content and state started gives "piid 5
     * media/music started".
     */
    fun describe(p: Player) =
        "piid ${p.piid} ${usageName(p.usage)}/${contentName(p.content)} ${p.state}"
}
