/*
 * Supplies RowScope slot content showing the localized seq_edit string, the receiver that
 * Material3 button content lambdas take.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal val SequenceEditLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.seq_edit))
}
