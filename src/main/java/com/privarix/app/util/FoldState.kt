package com.privarix.app.util

import androidx.annotation.StringRes
import com.privarix.app.R

// Fold posture with a numeric code and a label resource; of() maps an
// unknown code to UNKNOWN.
enum class FoldState(val code: Int, @StringRes val labelRes: Int) {
    OPEN(0, R.string.fold_open),
    HALF_OPEN(1, R.string.fold_half),
    CLOSED(2, R.string.fold_closed),
    UNKNOWN(3, R.string.word_unknown);
    /**
     * Codes must stay unique. An unmatched code such as 7 falls back to UNKNOWN rather than
     * throwing.
     */
    companion object { fun of(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN }
}
