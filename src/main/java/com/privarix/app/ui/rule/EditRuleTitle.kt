/*
 * Shows a bar title chosen by the rule id. A null id gives the add_rule string, and any other id
 * gives the edit_rule string; both are string resources.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.ui.common.BarTitle

class EditRuleTitle(private val ruleId: Long?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val title = if (ruleId == null) stringResource(R.string.add_rule)
        else stringResource(R.string.edit_rule)
        BarTitle(title)
    }
}
