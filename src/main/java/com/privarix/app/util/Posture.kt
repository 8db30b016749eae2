package com.privarix.app.util

import androidx.annotation.StringRes
import com.privarix.app.AppResources

/**
 * How the phone is resting.
 */
enum class Posture(val code: Int, @StringRes val labelRes: Int) {
    FACE_UP(0, AppResources.string.p_face_up),
    FACE_DOWN(1, AppResources.string.p_face_down),
    PORTRAIT(2, AppResources.string.p_portrait),
    UPSIDE_DOWN(3, AppResources.string.p_upside_down),
    LANDSCAPE_LEFT(4, AppResources.string.p_land_left),
    LANDSCAPE_RIGHT(5, AppResources.string.p_land_right),
    TILTED(6, AppResources.string.p_tilted),
    UNKNOWN(7, AppResources.string.word_unknown);

    companion object {
        /**
         * Any code not listed, including a stale stored one, maps to UNKNOWN rather than throwing.
         */
        fun of(code: Int): Posture = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
