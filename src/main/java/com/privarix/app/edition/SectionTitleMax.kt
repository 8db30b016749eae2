package com.privarix.app.edition

import androidx.compose.runtime.Composable
import com.privarix.app.ui.rule.SectionTitle

// Section title for the Max-only sections.
@Composable
internal fun SectionTitleMax(text: String) {
    // Renders exactly like the shared SectionTitle.
    SectionTitle(text)
}
