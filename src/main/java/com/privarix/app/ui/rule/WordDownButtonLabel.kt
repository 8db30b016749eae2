/*
 * Renders the localized word-down string as a Text, prefixed with a down arrow and a space.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.privarix.app.R

@Composable
private fun WordDownButtonLabel() {
    // The empty clearAndSetSemantics block hides this text, arrow included, from accessibility
    // services.
    Text(
        "↓ " + stringResource(R.string.seq_word_down),
        modifier = Modifier.clearAndSetSemantics { },
    )
}
