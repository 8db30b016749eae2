/*
 * Chooses the name field's label from string resources, showing the error hint when bad is true
 * and the normal name hint otherwise.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

class VarEditDialogNameLabel(
    private val bad: Boolean,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(
                if (bad) R.string.var_err_name_hint else R.string.var_name_hint,
            ),
        )
    }
}
