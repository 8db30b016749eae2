/*
 * Provides three shared row-scoped button labels, each reading an lt_mykeys_ string when composed.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

object ComposableSingletonsLightningKeysActivityKt {
    internal val unlockLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_mykeys_unlock)) }

    internal val lockLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_mykeys_lock))
    }

    /**
     * This is a different object and resource from the lightning screen's closeLabel, so callers
     * must name this object explicitly.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_mykeys_close)) }
}
