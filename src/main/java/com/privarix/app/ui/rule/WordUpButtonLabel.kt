/*
 * Renders the localized word-up string as a Text, prefixed with an up arrow.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.privarix.app.R

@Composable
private fun WordUpButtonLabel() {
    // The empty clearAndSetSemantics block hides this text, arrow included, from accessibility
    // services.
    Text(
        "↑ " + stringResource(R.string.seq_word_up),
        modifier = Modifier.clearAndSetSemantics { },
    )
}
