/*
 * Acts as button content that reads the showSettings state during composition. Because of that
 * read, the label recomposes whenever the flag changes, switching between the hide string and the
 * show string.
 */
package com.privarix.app.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal class ShowSettingsLabel(
    private val showSettings: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            stringResource(
                if (showSettings.value) R.string.ai_hide_settings
                else R.string.ai_show_settings,
            ),
        )
    }
}
