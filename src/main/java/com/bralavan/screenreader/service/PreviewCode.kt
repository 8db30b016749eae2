/*
 * Packs three kinds of preview into separate Int ranges, so one value can be passed around and
 * decoded again: 0 to 998 for a current sound, 1000 to 1999 for a tone, and 2000 and up for a
 * pack.
 */
package com.bralavan.screenreader.service

/**
 * Codes for sound previews, one Int per previewable sound: a kind as it is configured now
 * (0 until [TONE]), a synthesized tone ([TONE] + kind) or a pack ([PACK] + pack index). 999 is
 * the tick and -1 means nothing to preview.
 */
object PreviewCode {
    const val NONE = -1
    const val TICK = 999
    const val TONE = 1000
    const val PACK = 2000

    fun current(kind: Int): Int = kind
    fun isCurrent(code: Int): Boolean = code in 0 until TONE && code != TICK

    fun tone(kind: Int): Int = TONE + kind
    fun isTone(code: Int): Boolean = code in TONE until PACK
    fun toneOf(code: Int): Int = code - TONE

    /** A pack item, or null when there is no item. */
    fun pack(index: Int): Int? = if (index < 0) null else PACK + index
    /**
     * There is no upper bound, so every code from 2000 up decodes as a pack index.
     */
    fun isPack(code: Int): Boolean = code >= PACK
    fun packOf(code: Int): Int = code - PACK

    /**
     * Preview of item [item] of the sound menu of [kind]: default, silent, the [tones] tone
     * options, then import, volume and reset (which preview the current sound).
     */
    fun forOption(kind: Int, item: Int, tones: Int, silentDef: Boolean): Int = when {
        item == 0 -> if (silentDef) NONE else current(kind)
        item == 1 -> NONE
        // Items 2 to tones+1 are the tone options. With tones 4 and kind 3, item 5 gives 1003, and
        // item 6 (import) gives 3.
        item < tones + 2 -> tone(kind)
        else -> current(kind)
    }

    /** How the current sound of a kind plays: 1 its sample, 2 its tone, 0 only a tick. */
    fun resolveCurrent(silent: Boolean, loaded: Boolean, toneLoaded: Boolean): Int = when {
        // Silent takes priority over a loaded sample, and a sample takes priority over a tone.
        silent -> 0
        loaded -> 1
        toneLoaded -> 2
        else -> 0
    }
}
