package com.bralavan.screenreader.ui

import android.content.SharedPreferences
import com.bralavan.screenreader.service.ServiceUtils

/**
 * Persists the Lightning sound-effects switch: on toggle, saves the new value
 * into the "lightning_sfx" SharedPreference on the `lp` preferences.
 */
internal class LightningSfxCallback(
    private val lp: SharedPreferences,
) : Function1<Boolean, Unit> {

    override fun invoke(v: Boolean) {
        // Stored exactly as toggled, with no toast or re-render.
        ServiceUtils.putBooleanPref(lp, "lightning_sfx", v)
    }
}
