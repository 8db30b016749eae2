/*
 * Keeps one shared row-scoped label lambda that shows the save-keys string each time it is
 * composed.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

object ComposableSingletonsLightningKeysUiKt {
    internal val saveKeysLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_save_keys)) }
}
