package com.privarix.app.data.model

import android.content.Context
import com.privarix.app.R
import com.privarix.app.core.KeyCodes
import com.privarix.app.util.L10n

/**
 * Special-trigger "custom volume sequences" — encoding, resolution, presets, and display.
 *
 * All pure string/list logic — no Android services, no side effects. Every user-facing string is
 * resolved through [L10n].
 */
object VolumeSequence {

    /** Key encoding for a special trigger: an ordered press sequence (e.g. U U D -> "UUD"). */
    const val PREFIX = "VOLUME_SEQUENCE:"

    /** Press codes used in a key's sequence part: 0 = volume up, 1 = volume down. */
    const val UP = 0
    /**
     * key() writes any code other than UP as "D", so values other than 0 and 1 encode as down.
     */
    const val DOWN = 1

    /**
     * resolve() rejects fewer than this many presses.
     */
    const val MIN_LEN = 2

    /**
     * Both parse() and resolve() reject sequences longer than this.
     */
    val MAX_LEN: Int = 6

    /** Preset sequences, each resolving to a [Resolved.Sequence]. */
    val PRESETS: List<List<Int>> = listOf(
        listOf(UP, DOWN, UP), listOf(DOWN, UP, DOWN),
        listOf(UP, DOWN, UP, DOWN), listOf(DOWN, UP, DOWN, UP),
        listOf(UP, DOWN, DOWN, UP), listOf(DOWN, UP, UP, DOWN),
    )

    /** Encode: "VOLUME_SEQUENCE:" followed by one letter per press, e.g. "VOLUME_SEQUENCE:UDU". */
    fun key(keys: List<Int>): String =
        PREFIX + keys.joinToString(separator = "") { if (it == UP) "U" else "D" }

    /** Parse the sequence part of a [strategy] key, or null if it isn't one. */
    fun parse(strategy: String?): List<Int>? {
        if (strategy == null || !strategy.startsWith(PREFIX)) return null
        val body = strategy.removePrefix(PREFIX)
        // One press parses; only resolve() applies MIN_LEN.
        if (body.length !in 1..MAX_LEN) return null
        // Any other character, including lowercase, rejects the whole key.
        if (!body.all { it == 'U' || it == 'D' }) return null
        // For example, "VOLUME_SEQUENCE:UDU" gives [0, 1, 0].
        return body.map { if (it == 'U') UP else DOWN }
    }

    /** The encoded sequence part a key carries. */
    fun fromCode(code: Long): List<Int>? = KeyCodes.seqKeys(code)

    /**
     * How a sequence resolves once entered.
     * - [Existing] — maps to a catalogued gesture.
     * - [Sequence]  — stored as `VOLUME_SEQUENCE:<seq>`.
     * - [Invalid]   — too short, too long, or six presses in the same direction.
     */
    sealed class Resolved {
        data class Existing(val type: GestureType) : Resolved()
        data class Sequence(val keys: List<Int>) : Resolved()
        data class Invalid(val reasonRes: Int) : Resolved()
    }

    /**
     * Collapse a length-2 alternating pair to its catalogued gesture. Longer
     * alternating runs (3+ presses) do NOT collapse; same-direction n in 2..5 maps to
     * the existing double..quintuple triggers (6 same-direction presses are invalid).
     */
    fun resolve(keys: List<Int>): Resolved = when {
        // The size checks run first, so the later branches only see 2..6 presses.
        keys.size < MIN_LEN -> Resolved.Invalid(R.string.seq_err_short)
        keys.size > MAX_LEN -> Resolved.Invalid(R.string.seq_err_long)
        // keys.isNotEmpty() always holds here, because the size is already at least 2.
        keys.isNotEmpty() && keys.all { it == keys[0] } -> {
            val up = keys[0] == UP
            // For example, [1, 1, 1] gives VOLUME_DOWN_TRIPLE_PRESS, and six same-direction
            // presses reach the else branch.
            when (keys.size) {
                2 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_DOUBLE_PRESS else GestureType.VOLUME_DOWN_DOUBLE_PRESS)
                3 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_TRIPLE_PRESS else GestureType.VOLUME_DOWN_TRIPLE_PRESS)
                4 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_QUADRUPLE_PRESS else GestureType.VOLUME_DOWN_QUADRUPLE_PRESS)
                5 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_QUINTUPLE_PRESS else GestureType.VOLUME_DOWN_QUINTUPLE_PRESS)
                else -> Resolved.Invalid(R.string.seq_err_six_same)
            }
        }
        // Only mixed directions reach this branch, so a pair here is always up-down or down-up.
        keys.size == 2 -> Resolved.Existing(
            if (keys[0] == UP) GestureType.VOLUME_UP_THEN_DOWN else GestureType.VOLUME_DOWN_THEN_UP
        )
        else -> Resolved.Sequence(keys)
    }

    /** Spoken form of a sequence, e.g. "Up, Down, Up" — reuses existing word resources. */
    fun spoken(c: Context, keys: List<Int>): String {
        val ctx = L10n.ctx(c)
        val up = ctx.getString(R.string.seq_word_up)
        val dn = ctx.getString(R.string.seq_word_down)
        val sep = ctx.getString(R.string.seq_word_sep)
        return keys.joinToString(sep) { if (it == UP) up else dn }
    }

    /** "↑ ↓ ↑" — compact arrows, for labels/captions. */
    fun arrows(keys: List<Int>): String =
        keys.joinToString(" ") { if (it == UP) "↑" else "↓" }

    /**
     * Human label for a special strategy id: a catalogued gesture speaks its catalog label;
     * a custom sequence reads its spoken form. Anything else is returned as stored.
     */
    fun triggerLabel(c: Context, stored: String): String {
        // The sequence prefix is checked first, so a stored custom sequence is never looked up as
        // a gesture name.
        val seq = parse(stored)
        if (seq != null) return L10n.str(c, R.string.g_vol_seq_named, spoken(c, seq))
        val t = GestureType.fromName(stored)
        // An unknown name falls back to the raw stored string.
        return t?.let { L10n.str(c, it.labelRes) } ?: stored
    }
}
