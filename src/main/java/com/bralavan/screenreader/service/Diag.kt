package com.bralavan.screenreader.service

import com.bralavan.screenreader.R

/** Labels for the codes of [Sounds.diagnose]. */
object Diag {
    /** Any code but 0 (fine) is reported. */
    fun isProblem(code: Int): Boolean = code != 0

    fun label(code: Int): Int = when (code) {
        0 -> R.string.dg_ok
        1 -> R.string.dg_silent
        2 -> R.string.dg_vol0
        3 -> R.string.dg_not_loaded
        4 -> R.string.dg_load_failed
        5 -> R.string.dg_load_failed_tone
        6 -> R.string.dg_play_failed
        else -> R.string.dg_no_pool
    }
}
