/*
 * Composable row content that fills the rule's name into the export_one string resource and shows
 * it as text.
 */
package com.privarix.app.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.data.model.Rule

internal class ExportRuleLabel(private val rule: Rule) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(stringResource(R.string.export_one, rule.name))
    }
}
