package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/**
 * Lock and unlock are separate lambdas, so either label can be shown without rebuilding the other.
 */
object ComposableSingletonsLightningKeysActivityKt {
    internal val lambda1: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_mykeys_unlock)) }

    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.lt_mykeys_lock))
    }

    internal val lambda3: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_mykeys_close)) }
}
