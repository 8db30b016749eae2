/*
 * Composable text that shows an action type's localized label followed directly by the badge
 * string, with nothing between them, so any separator must already start the badge.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.data.model.ActionType

internal class BadgeLabelContent(
    private val type: ActionType,
    private val badge: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = stringResource(type.labelRes) + badge)
    }
}
