/*
 * Renders the FOREGROUND_APP condition type's label by resolving its labelRes resource id rather
 * than a fixed string key.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.data.model.ConditionType

internal val ForegroundAppLabel: @Composable () -> Unit = {
    Text(text = stringResource(ConditionType.FOREGROUND_APP.labelRes))
}
