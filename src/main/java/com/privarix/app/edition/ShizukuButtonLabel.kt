/*
 * Button label that shows the granted text inside the check-prefix format once permission is
 * granted, and otherwise the request text.
 */
package com.privarix.app.edition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal class ShizukuButtonLabel(
    private val shizukuDelegate: androidx.compose.runtime.MutableState<MaxSettingsViewModel.ShizukuUi>,
) : @Composable (RowScope) -> Unit {

    /**
     * Reading shizukuDelegate.value during composition makes the label recompose when the state
     * changes. The RowScope is unused.
     */
    @Composable
    override fun invoke(scope: RowScope) =
        Text(
            if (shizukuDelegate.value.granted)
                stringResource(
                    R.string.check_prefix,
                    stringResource(R.string.shizuku_granted),
                )
            else stringResource(R.string.shizuku_request),
        )
}
