/*
 * Text-prompt callback: the trimmed input goes under gemini_model in the passed preferences,
 * followed by the same saved toast the key callback uses.
 */
package com.bralavan.screenreader.ui

import android.content.SharedPreferences
import com.bralavan.screenreader.R

/** Save the trimmed Gemini model name and confirm. */
internal class SaveGeminiModelCallback(
    private val lp: SharedPreferences,
    private val activity: MainActivity,
) : Function1<String, Unit> {

    override fun invoke(raw: String) {
        // apply() persists asynchronously and reports no result.
        lp.edit().putString("gemini_model", raw.trim()).apply()
        activity.toast(activity.formatString(R.string.fsrx_lt_saved))
    }
}
