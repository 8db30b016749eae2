/*
 * Draws the filled Edit icon from the Material icon set, tinted with the theme's primary colour,
 * as a decorative mark that is private to this file.
 */
package com.privarix.app.ui.rule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Decorative icon with a null content description, so accessibility services skip it; the tint
 * comes from the theme.
 */
@Composable
private fun EditIcon() {
    Icon(Icons.Filled.Edit, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}
