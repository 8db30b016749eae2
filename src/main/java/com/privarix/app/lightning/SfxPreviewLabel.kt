/*
 * Composable content for a preview button row, holding a single Text built from the sound id.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The button label is the id's sfxName, not the raw id string.
 */
internal class SfxPreviewLabel(private val id: String) {
    @Composable
    operator fun invoke(p1: RowScope) {
        Text(id.sfxName())
    }
}
