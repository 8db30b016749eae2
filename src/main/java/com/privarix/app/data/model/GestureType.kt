package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * Everything that can trigger a rule: volume-key gestures, power-key gestures, instant posture
 * and fold changes, system events, places, times and manual starts. A rule stores the entry's
 * [name] (a custom volume sequence is stored as a [VolumeSequence] key instead).
 */
enum class GestureType(
    @StringRes val labelRes: Int,
    /** Section of the trigger picker. */
    val group: TriggerGroup,
    /** Offered only by the full edition. */
    val maxOnly: Boolean = false,
) {
    VOLUME_UP_DOUBLE_PRESS(R.string.g_vup_2, TriggerGroup.BUTTONS),
    VOLUME_UP_TRIPLE_PRESS(R.string.g_vup_3, TriggerGroup.BUTTONS),
    VOLUME_UP_QUADRUPLE_PRESS(R.string.g_vup_4, TriggerGroup.BUTTONS),
    VOLUME_UP_QUINTUPLE_PRESS(R.string.g_vup_5, TriggerGroup.BUTTONS),
    VOLUME_UP_LONG_PRESS(R.string.g_vup_long, TriggerGroup.BUTTONS),
    VOLUME_UP_DOUBLE_PRESS_HOLD(R.string.g_vup_2_hold, TriggerGroup.BUTTONS),
    VOLUME_UP_TRIPLE_PRESS_HOLD(R.string.g_vup_3_hold, TriggerGroup.BUTTONS),
    VOLUME_DOWN_DOUBLE_PRESS(R.string.g_vdown_2, TriggerGroup.BUTTONS),
    VOLUME_DOWN_TRIPLE_PRESS(R.string.g_vdown_3, TriggerGroup.BUTTONS),
    VOLUME_DOWN_QUADRUPLE_PRESS(R.string.g_vdown_4, TriggerGroup.BUTTONS),
    VOLUME_DOWN_QUINTUPLE_PRESS(R.string.g_vdown_5, TriggerGroup.BUTTONS),
    VOLUME_DOWN_LONG_PRESS(R.string.g_vdown_long, TriggerGroup.BUTTONS),
    VOLUME_DOWN_DOUBLE_PRESS_HOLD(R.string.g_vdown_2_hold, TriggerGroup.BUTTONS),
    VOLUME_DOWN_TRIPLE_PRESS_HOLD(R.string.g_vdown_3_hold, TriggerGroup.BUTTONS),

    VOLUME_UP_THEN_DOWN(R.string.g_up_then_down, TriggerGroup.SEQUENCES),
    VOLUME_DOWN_THEN_UP(R.string.g_down_then_up, TriggerGroup.SEQUENCES),
    /** A custom press sequence; the rule stores it as a `VOLUME_SEQUENCE:` key. */
    VOLUME_SEQUENCE(R.string.g_vol_seq, TriggerGroup.SEQUENCES),

    POWER_DOUBLE_PRESS(R.string.g_power_2, TriggerGroup.POWER),
    POWER_TRIPLE_PRESS(R.string.g_power_3, TriggerGroup.POWER),
    POWER_QUADRUPLE_PRESS(R.string.g_power_4, TriggerGroup.POWER),
    POWER_DOUBLE_PRESS_HOLD(R.string.g_power_2_hold, TriggerGroup.POWER),
    POWER_TRIPLE_PRESS_HOLD(R.string.g_power_3_hold, TriggerGroup.POWER),
    POWER_QUADRUPLE_PRESS_HOLD(R.string.g_power_4_hold, TriggerGroup.POWER),

    INSTANT_FACE_UP(R.string.g_inst_face_up, TriggerGroup.INSTANT),
    INSTANT_FACE_DOWN(R.string.g_inst_face_down, TriggerGroup.INSTANT),
    INSTANT_PORTRAIT(R.string.g_inst_portrait, TriggerGroup.INSTANT),
    INSTANT_UPSIDE_DOWN(R.string.g_inst_upside, TriggerGroup.INSTANT),
    INSTANT_LANDSCAPE_LEFT(R.string.g_inst_land_left, TriggerGroup.INSTANT),
    INSTANT_LANDSCAPE_RIGHT(R.string.g_inst_land_right, TriggerGroup.INSTANT),
    INSTANT_FOLD_OPEN(R.string.g_inst_fold_open, TriggerGroup.INSTANT),
    INSTANT_FOLD_HALF_OPEN(R.string.g_inst_fold_half, TriggerGroup.INSTANT),
    INSTANT_FOLD_CLOSED(R.string.g_inst_fold_closed, TriggerGroup.INSTANT),

    SYS_SCREEN_ON(R.string.g_screen_on, TriggerGroup.SYSTEM),
    SYS_SCREEN_OFF(R.string.g_screen_off, TriggerGroup.SYSTEM),
    SYS_SCREEN_UNLOCKED(R.string.g_screen_unlocked, TriggerGroup.SYSTEM),
    SYS_BATTERY_LEVEL(R.string.g_battery_level, TriggerGroup.SYSTEM),
    SYS_CHARGING_STARTED(R.string.g_charging_started, TriggerGroup.SYSTEM),
    SYS_CHARGING_STOPPED(R.string.g_charging_stopped, TriggerGroup.SYSTEM),
    SYS_HEADPHONES_PLUGGED(R.string.g_headphones_plugged, TriggerGroup.SYSTEM),
    SYS_HEADPHONES_UNPLUGGED(R.string.g_headphones_unplugged, TriggerGroup.SYSTEM),
    SYS_BT_CONNECTED(R.string.g_bt_connected, TriggerGroup.SYSTEM),
    SYS_BT_DISCONNECTED(R.string.g_bt_disconnected, TriggerGroup.SYSTEM),
    SYS_WIFI_CONNECTED(R.string.g_wifi_connected, TriggerGroup.SYSTEM),
    SYS_WIFI_DISCONNECTED(R.string.g_wifi_disconnected, TriggerGroup.SYSTEM),
    SYS_NOTIFICATION(R.string.g_notification, TriggerGroup.SYSTEM),
    SYS_APP_LAUNCHED(R.string.g_app_launched, TriggerGroup.SYSTEM),
    SYS_APP_CLOSED(R.string.g_app_closed, TriggerGroup.SYSTEM),
    SYS_BOOT(R.string.g_boot, TriggerGroup.SYSTEM),
    GEOFENCE_ENTER(R.string.g_geo_enter, TriggerGroup.SYSTEM, maxOnly = true),
    GEOFENCE_EXIT(R.string.g_geo_exit, TriggerGroup.SYSTEM, maxOnly = true),

    SYS_CALL_INCOMING(R.string.g_call_incoming, TriggerGroup.CALLS),
    SYS_CALL_ENDED(R.string.g_call_ended, TriggerGroup.CALLS),
    SYS_CALL_MISSED(R.string.g_call_missed, TriggerGroup.CALLS),

    TIME_DAILY(R.string.g_time_daily, TriggerGroup.TIME),
    TIME_INTERVAL(R.string.g_time_interval, TriggerGroup.TIME),
    TIME_DATE(R.string.g_time_date, TriggerGroup.TIME),
    TIME_SUN(R.string.g_time_sun, TriggerGroup.TIME),

    MANUAL(R.string.g_manual, TriggerGroup.MANUAL),
    FINGERPRINT_PROMPT(R.string.g_fingerprint, TriggerGroup.MANUAL, maxOnly = true),
    AS_APP(R.string.g_as_app, TriggerGroup.MANUAL, maxOnly = true);

    /** A power-key gesture. */
    val isPower: Boolean get() = group == TriggerGroup.POWER

    /** A fold-state instant trigger (no gravity sensor needed). */
    val isFoldInstant: Boolean
        get() = this == INSTANT_FOLD_OPEN || this == INSTANT_FOLD_HALF_OPEN || this == INSTANT_FOLD_CLOSED

    /** A posture or fold trigger that fires as soon as the device state changes. */
    fun isInstant(): Boolean = group == TriggerGroup.INSTANT

    /** The device state an instant trigger stands for (its trigger label otherwise). */
    val stateRes: Int
        get() = when (this) {
            INSTANT_FACE_UP -> com.privarix.app.util.Posture.FACE_UP.labelRes
            INSTANT_FACE_DOWN -> com.privarix.app.util.Posture.FACE_DOWN.labelRes
            INSTANT_PORTRAIT -> com.privarix.app.util.Posture.PORTRAIT.labelRes
            INSTANT_UPSIDE_DOWN -> com.privarix.app.util.Posture.UPSIDE_DOWN.labelRes
            INSTANT_LANDSCAPE_LEFT -> com.privarix.app.util.Posture.LANDSCAPE_LEFT.labelRes
            INSTANT_LANDSCAPE_RIGHT -> com.privarix.app.util.Posture.LANDSCAPE_RIGHT.labelRes
            INSTANT_FOLD_OPEN -> com.privarix.app.util.FoldState.OPEN.labelRes
            INSTANT_FOLD_HALF_OPEN -> com.privarix.app.util.FoldState.HALF_OPEN.labelRes
            INSTANT_FOLD_CLOSED -> com.privarix.app.util.FoldState.CLOSED.labelRes
            else -> labelRes
        }

    companion object {
        /**
         * The trigger picker's entries: the bare [VOLUME_SEQUENCE] (picked through its presets and
         * builder) and the power gestures are left out.
         */
        val pickerEntries: List<GestureType> = entries.filter { it != VOLUME_SEQUENCE && !it.isPower }

        /** Stored name -> type; null when no type has that name (including sequence keys). */
        fun fromName(s: String?): GestureType? = entries.firstOrNull { it.name == s }
    }
}
