package com.bralavan.screenreader.service

import android.os.Bundle
import java.util.Locale

/** Voice parameter helpers for switching between the Arabic and English voices. */
object LangParams {
    /** ISO 639-2 language code of [l]; the two-letter code if it has no three-letter one. */
    fun iso3Lang(l: Locale?): String {
        if (l == null) return ""
        return try { l.isO3Language } catch (_: Throwable) { l.language }
    }

    /** ISO 3166 alpha-3 country code of [l]; the two-letter code if it has no three-letter one. */
    fun iso3Country(l: Locale?): String {
        if (l == null) return ""
        return try { l.isO3Country } catch (_: Throwable) { l.country }
    }

    /**
     * Parameters for a text tagged [langTag]: 1 Arabic, 2 English. An untagged text keeps [cur]
     * (null when nothing has been picked yet, so the caller keeps its defaults).
     */
    fun pick(langTag: Int, ar: Bundle, en: Bundle, cur: Bundle?): Bundle? = when (langTag) {
        1 -> ar
        2 -> en
        else -> cur
    }
}
