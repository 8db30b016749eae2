/*
 * Composable button content that renders the licShow string, given at construction, as its only
 * text.
 */
package com.privarix.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AboutScreenLicenseButton(private val licShow: String) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(licShow)
    }
}
