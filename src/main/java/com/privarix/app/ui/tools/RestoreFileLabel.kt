/*
 * Shows the backup_restore text with the file name stripped of fmd- and .json. For example,
 * fmd-rules.json becomes rules, while a name lacking either part keeps the part it has.
 */
package com.privarix.app.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import java.io.File

internal class RestoreFileLabel(private val file: File) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        val label = file.name.removePrefix("fmd-").removeSuffix(".json")
        Text(stringResource(R.string.backup_restore, label))
    }
}
