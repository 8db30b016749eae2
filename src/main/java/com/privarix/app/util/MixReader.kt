package com.privarix.app.util

import android.content.Context
import android.content.Intent
import com.bralavan.screenreader.service.MixMode
import com.bralavan.screenreader.ui.MainActivity
import com.privarix.app.R

/** Reader-mix control: state, on/off/toggle and a shortcut to the reader settings. */
object MixReader {

    /** Whether reader-mix is currently on. */
    fun isOn(c: Context): Boolean = MixMode.isOn(c)

    /** Open the reader settings screen. */
    fun openReaderSettings(c: Context) {
        try {
            // The new-task flag is needed because the context may not be an activity. A failed
            // launch is ignored.
            c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { }
    }

    /**
     * Turn reader-mix on/off per [mode] ("ON"|"OFF"; anything else toggles).
     * When MixMode.set returns false, the service-off note is appended to the text.
     */
    fun run(c: Context, mode: String?): ActionOutcome {
        // A null or unknown mode toggles the current state.
        val turnOn = when (mode) { "ON" -> true; "OFF" -> false; else -> !MixMode.isOn(c) }
        val applied = MixMode.set(c, turnOn)
        val say = L10n.str(c, if (turnOn) R.string.mix_reader_now_on else R.string.mix_reader_now_off)
        // The outcome is always reported as success. When the setting was not applied, only the
        // spoken text changes.
        return ActionOutcome(
            true,
            if (applied) say else "$say ${L10n.str(c, R.string.mix_reader_service_off)}")
    }
}
