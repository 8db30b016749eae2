/*
 * Composable row content that shows the export_all text, formatted with the size of the list that
 * rulesOf returns for the given rules state.
 */
package com.privarix.app.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.data.model.Rule

internal class ExportAllLabel(
    private val rules: State<List<Rule>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(stringResource(R.string.export_all, rulesOf(rules).size))
    }
}
