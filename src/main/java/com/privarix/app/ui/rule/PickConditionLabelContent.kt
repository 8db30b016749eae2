/*
 * Draws one condition-type option as a full-width column, aligned top and start, holding the
 * type's label text.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.privarix.app.R
import com.privarix.app.data.model.ConditionType

/**
 * Implements a composable function type, so an instance can be passed wherever RowScope content is
 * expected.
 */
class PickConditionLabelContent(private val type: ConditionType) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = stringResource(type.labelRes))
            // Only limited types get the smaller condition_limited note, so the rows of other
            // types stay one line tall.
            if (type.limited) {
                Text(
                    text = stringResource(R.string.condition_limited),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
