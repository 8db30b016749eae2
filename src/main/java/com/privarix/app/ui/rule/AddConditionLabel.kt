/*
 * Draws an add icon followed by the add-condition text.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.R
import androidx.compose.ui.res.stringResource

@Composable
private fun RowScope.AddConditionLabel(groupCount: Int, g: Int) {
    Icon(Icons.Filled.Add, null)
    // With several groups the text names group g + 1, so zero-based g = 0 shows as 1; with a
    // single group g is ignored.
    Text(
        if (groupCount > 1) stringResource(R.string.add_condition_to_group, g + 1)
        else stringResource(R.string.add_condition)
    )
}
