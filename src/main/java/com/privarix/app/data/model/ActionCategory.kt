package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * Groups of the action picker, in the order they are shown.
 */
enum class ActionCategory(@StringRes val titleRes: Int) {
    APPS(R.string.acat_apps),
    CALLS(R.string.acat_calls),
    SOUND(R.string.acat_sound),
    NOTIFY(R.string.acat_notify),
    CONNECTIVITY(R.string.acat_net),
    SYSTEM(R.string.acat_system),
    UI(R.string.acat_ui),
    SCREEN_READER(R.string.acat_sr_link),
    VARIABLES(R.string.acat_vars),
    LOGIC(R.string.acat_logic),
}
