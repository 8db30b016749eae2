package com.privarix.app.ui.home

import K.a4
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver is unused; only the label is passed on.
 */
internal class AboutScreenLicenseButton(private val licShow: String) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        a4.b(licShow)
    }
}
