package com.bralavan.screenreader.ui

import android.content.SharedPreferences
import com.bralavan.screenreader.R
import com.bralavan.screenreader.service.ServiceUtils

/** Save the pasted Gemini key, persist, confirm. */
internal class SaveGeminiKeyCallback(
    private val lp: SharedPreferences,
    private val activity: MainActivity,
) : Function1<String, Unit> {

    override fun invoke(raw: String) {
        // Take the first whitespace-separated token starting with "AIza";
        // otherwise keep the whole trimmed paste.
        val v = ServiceUtils.trimNonNull(raw, "v", raw)
        // Leading whitespace yields an empty first token, which fails the prefix test and is
        // skipped.
        val key = Regex("\\s+").split(v, 0)
            .firstOrNull { it.startsWith("AIza") } ?: raw.trim()
        // The key is saved even when no token matched the prefix.
        ServiceUtils.putStringPref(lp, "gemini_key", key)
        activity.toast(activity.formatString(R.string.fsrx_lt_saved))
    }
}
