package com.privarix.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.InputStreamReader

internal class AboutScreenLicense(
    private val ctx: Context,
    private val fullDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Loads the licence text while it is hidden and clears it while it is shown.
        val t = if (AboutLicenseText.get(fullDelegate) == null) {
            // A failed read yields an empty string rather than null, so the next press still
            // counts the licence as shown and clears it.
            try {
                BufferedReader(InputStreamReader(ctx.assets.open("espeak-ng-data/COPYING-eSpeak-NG.txt"), Charsets.UTF_8), 8 * 1024).use { r -> r.readText() }
            } catch (e: Throwable) {
                ""
            }
        } else {
            // Null marks the text as hidden, which makes the next press reload it.
            null
        }
        AboutLicenseText.set(fullDelegate, t)
    }
}
