package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONObject

/**
 * Stores a trimmed text answer under a JSON key and continues; a blank answer
 * only shows an error toast.
 */
internal class AskTextCallback(
    private val activity: MainActivity,
    private val json: JSONObject,
    private val key: String,
    private val next: Function0<Unit>,
) : Function1<String, Unit> {

    /**
     * A blank answer stops here, so the flow does not continue until a non-blank value is entered.
     */
    override fun invoke(value: String) {
        if (value.isBlank()) {
            activity.toast(activity.formatString(R.string.fsrx_tts_err_empty))
        } else {
            // Only the trimmed text is stored, so leading and trailing spaces never reach the
            // JSON.
            json.put(key, value.trim())
            next()
        }
    }
}
