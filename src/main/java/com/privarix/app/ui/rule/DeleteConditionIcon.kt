/*
 * Shows a delete icon whose content description names the condition it removes.
 */
package com.privarix.app.ui.rule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.util.conditionLabel
import androidx.compose.ui.res.stringResource

@Composable
private fun DeleteConditionIcon(cond: DeviceCondition, ctx: Context) {
    Icon(
        Icons.Filled.Delete,
        stringResource(
            R.string.delete_named,
            *arrayOf(conditionLabel(cond)(ctx))
        )
    )
}
