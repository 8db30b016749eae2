package com.privarix.app.data.model

import com.privarix.app.R

/**
 * The detectable device conditions a gesture can be gated on. [code] is the numeric id of
 * each condition.
 */
enum class ConditionType(
    val code: Int,
    val labelRes: Int,
    val limited: Boolean = false,
    /** Needs the gravity sensor. */
    val needsGravity: Boolean = false,
    /** Whether the condition can be picked in the editor. */
    val pickable: Boolean = true,
) {
    SCREEN_LOCKED(0, R.string.c_screen_locked),
    SCREEN_UNLOCKED(1, R.string.c_screen_unlocked),
    KEYGUARD_SECURE(2, R.string.c_keyguard_secure),
    /**
     * Kept for saved conditions but hidden from the picker, like the phone states and UNSUPPORTED.
     */
    KEYGUARD_DISMISSED(3, R.string.c_keyguard_dismissed, pickable = false),
    DEVICE_LOCKED(4, R.string.c_device_locked),
    SCREEN_ON(5, R.string.c_screen_on),
    SCREEN_OFF(6, R.string.c_screen_off),
    PHONE_OPEN(7, R.string.c_phone_open, limited = true, pickable = false),
    PHONE_CLOSED(8, R.string.c_phone_closed, limited = true, pickable = false),
    FOLD_OPEN_FLAT(9, R.string.c_fold_open, limited = true),
    FOLD_CLOSED(10, R.string.c_fold_closed, limited = true),
    FOLD_HALF_OPEN(11, R.string.c_fold_half, limited = true),
    ORIENTATION_PORTRAIT(12, R.string.c_portrait, needsGravity = true),
    ORIENTATION_UPSIDE_DOWN(13, R.string.c_upside_down, needsGravity = true),
    ORIENTATION_LANDSCAPE_LEFT(14, R.string.c_land_left, needsGravity = true),
    ORIENTATION_LANDSCAPE_RIGHT(15, R.string.c_land_right, needsGravity = true),
    ORIENTATION_LANDSCAPE(16, R.string.c_landscape, needsGravity = true),
    ORIENTATION_FLAT_FACE_UP(17, R.string.c_face_up, needsGravity = true),
    ORIENTATION_FLAT_FACE_DOWN(18, R.string.c_face_down, needsGravity = true),
    FOREGROUND_APP(19, R.string.c_foreground_app),
    /**
     * Not pickable, so it only appears when loaded from saved data.
     */
    UNSUPPORTED(20, R.string.c_unsupported, pickable = false),
    VARIABLE(21, R.string.c_variable),
    CHARGING(22, R.string.c_charging),
    TIME_RANGE(23, R.string.c_time_range);

    /** Evaluated on the Kotlin side (codes from 21 up). */
    val kotlinSide: Boolean get() = code >= 21

    companion object {
        /** Saved name -> type; null when no type has that name. */
        fun fromName(s: String?): ConditionType? = entries.firstOrNull { it.name == s }
    }
}
