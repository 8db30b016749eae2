/*
 * Chooses the value field's label, showing the error hint when the coerced value is null and the
 * normal hint for any non-null value, even an empty one.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

class VarEditDialogValueLabel(
    private val coerced: String?,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(
                if (coerced == null) R.string.var_err_value_hint else R.string.var_value_hint,
            ),
        )
    }
}
