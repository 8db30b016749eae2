/*
 * Keeps one shared row-scoped cancel label that resolves lt_sh_cancel at composition time.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

object ComposableSingletonsLightningVoiceUiKt {
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.lt_sh_cancel)) }
}
