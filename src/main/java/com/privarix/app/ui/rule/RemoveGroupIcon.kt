/*
 * Delete icon for a condition group; its description shows the group as g + 1, so zero-based index
 * 0 reads as group 1.
 */
package com.privarix.app.ui.rule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.privarix.app.R
import androidx.compose.ui.res.stringResource

@Composable
private fun RemoveGroupIcon(g: Int) {
    Icon(Icons.Filled.Delete, stringResource(R.string.remove_group, g + 1))
}
