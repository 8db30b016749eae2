/*
 * Turns an LtError into a localized message that names the provider, choosing a string resource by
 * error kind, or returns null when none applies.
 */
package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R

// نصّ الخطأ المعروض للمستخدم حسب نوعه واسم المزوّد
object LtErrText {
    /** يعيد null إن لم يكن للخطأ نصّ مخصّص. */
    fun of(c: Context, e: LtError, fallbackProvider: String): String? {
        // A blank provider on the error falls back to the caller's, so name() maps "" to
        // "Lightning" only when both are blank.
        val p = name(e.provider.ifBlank { fallbackProvider })
        return when {
            e.kind == LtError.Kind.NO_KEY      -> c.getString(R.string.lt_err_nokey2, p)
            e.kind == LtError.Kind.KEY         ->
                c.getString(R.string.lt_err_key2, p, if (e.status > 0) "${e.status}" else "")
            e.kind == LtError.Kind.QUOTA       -> c.getString(R.string.lt_err_quota2, p)
            // This check comes after QUOTA, so a 429 tagged nofree (kind HTTP) gets the model
            // message, not the HTTP one.
            e.modelMissing                     -> c.getString(R.string.lt_err_model, p)
            e.kind == LtError.Kind.NET         -> c.getString(R.string.lt_err_net2, p)
            // HTTP with status -1, EMPTY and FORMAT fall through to null.
            e.kind == LtError.Kind.HTTP && e.status > 0 ->
                c.getString(R.string.lt_err_http, p, "${e.status}")
            else -> null
        }
    }

    /**
     * Unknown ids are only capitalized, e.g. "mistral" becomes "Mistral".
     */
    fun name(p: String) = when (p) {
        "openai" -> "OpenAI"; "gemini" -> "Gemini"; "groq" -> "Groq"; "" -> "Lightning"
        else     -> p.replaceFirstChar { it.uppercase() }
    }
}
