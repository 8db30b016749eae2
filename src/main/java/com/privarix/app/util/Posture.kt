/*
 * Gives each resting position of the phone a stable integer code and a label string resource, and
 * turns codes back into positions through of.
 */
package com.privarix.app.util

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * How the phone is resting.
 */
enum class Posture(val code: Int, @StringRes val labelRes: Int) {
    FACE_UP(0, R.string.p_face_up),
    FACE_DOWN(1, R.string.p_face_down),
    PORTRAIT(2, R.string.p_portrait),
    UPSIDE_DOWN(3, R.string.p_upside_down),
    LANDSCAPE_LEFT(4, R.string.p_land_left),
    LANDSCAPE_RIGHT(5, R.string.p_land_right),
    TILTED(6, R.string.p_tilted),
    UNKNOWN(7, R.string.word_unknown);

    companion object {
        /**
         * Any code without a match, such as 9 or -1, yields UNKNOWN instead of throwing.
         */
        fun of(code: Int): Posture = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
