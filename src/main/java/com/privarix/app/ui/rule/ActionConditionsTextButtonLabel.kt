/*
 * Picks the conditions button text for an action: the block-condition string when its type uses
 * conditions as a test, else the action-conditions string.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import androidx.compose.ui.res.stringResource

@Composable
private fun RowScope.ActionConditionsTextButtonLabel(action: GestureAction) {
    Text(
        stringResource(
            if (action.type.usesConditionsAsTest) R.string.edit_block_condition
            else R.string.edit_action_conditions
        )
    )
}
