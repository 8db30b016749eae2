package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * Sections of the trigger picker, in the order they are shown. [hintRes] is 0 when the group has
 * no hint line.
 */
enum class TriggerGroup(@StringRes val titleRes: Int, @StringRes val hintRes: Int = 0) {
    BUTTONS(R.string.trig_group_buttons),
    SEQUENCES(R.string.trig_group_sequences, R.string.trig_group_sequences_hint),
    POWER(R.string.trig_group_power, R.string.trig_group_power_hint),
    INSTANT(R.string.trig_group_instant, R.string.trig_group_instant_hint),
    SYSTEM(R.string.trig_group_system, R.string.trig_group_system_hint),
    CALLS(R.string.trig_group_calls),
    TIME(R.string.trig_group_time, R.string.trig_group_time_hint),
    MANUAL(R.string.trig_group_manual, R.string.trig_group_manual_hint),
}
