/*
 * Holds reusable composable lambdas for tool screens, a back-arrow icon and text labels from
 * string resources, kept as object fields so callers share the same instances.
 */
package com.privarix.app.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privarix.app.R

internal object ToolsScreensComposables {
    /**
     * The back string serves as the icon's content description, and the AutoMirrored arrow flips
     * in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed directly as button content.
     */
    val addVariableLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.var_add)) }
    val exportSettingsLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.settings_export)) }
    val importSettingsLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.settings_import)) }
    val pickImportLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.import_pick)) }
    val backupNowLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.backup_now)) }
    val importConfirmLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.import_confirm)) }
    val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.cancel)) }
    val importPreviewTitle: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.import_preview)) }
}
