/*
 * Builds button content with an Add icon followed by the localized add-group string, laid out in
 * the caller's row.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import com.privarix.app.R

internal val AddGroupLabel: @Composable RowScope.() -> Unit = {
    Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null
    )
    Text(text = stringResource(R.string.add_group))
}
