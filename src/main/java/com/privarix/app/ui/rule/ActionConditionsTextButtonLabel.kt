package com.privarix.app.ui.rule

import K.a4
import androidx.compose.runtime.Composable
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import m2.m_2
import y.T_2

@Composable
private fun T_2.ActionConditionsTextButtonLabel(action: GestureAction) {
    // Actions whose type uses conditions as a test get the block-condition wording instead of
    // action-conditions.
    a4.b(
        m_2.v(
            if (action.type.usesConditionsAsTest) R.string.edit_block_condition
            else R.string.edit_action_conditions
        )
    )
}
