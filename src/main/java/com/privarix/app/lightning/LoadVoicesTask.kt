/*
 * Fetches voices from Eleven using the typed key, or the stored one if the cleaned entry is blank,
 * and returns a status line with the list, or an empty list on LtError.
 */
package com.privarix.app.lightning

import com.privarix.app.R
import com.privarix.app.ai.KeyText

internal class LoadVoicesTask(private val typed: String, private val controller: LightningController) {
    suspend operator fun invoke(): Pair<String, List<Eleven.Voice>> = try {
        val typedKey = KeyText.clean(typed)
        val key = if (typedKey.isBlank()) controller.s.eleven() else typedKey
        val list = Eleven.voices(key)
        Pair(controller.str(R.string.lt_voices_loaded, list.size), list)
    } catch (e: LtError) {
        Pair(controller.str(R.string.lt_test_fail, controller.errText(e)), emptyList())
    }
}
