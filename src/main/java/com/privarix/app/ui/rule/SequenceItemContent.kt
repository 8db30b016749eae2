/*
 * Composable menu-item text that shows a key sequence as arrows followed by its label.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.privarix.app.data.model.VolumeSequence

private class SequenceItemContent(
    private val keys: List<Int>,
    private val itemLabel: String,
) {
    @Composable
    fun invoke() {
        // clearAndSetSemantics with an empty block strips this text's semantics, so accessibility
        // services read nothing from the arrows or the label here.
        Text(
            text = VolumeSequence.arrows(keys) + "   " + itemLabel,
            modifier = Modifier.clearAndSetSemantics(
                EmptySemanticsAction,
            )
        )
    }
}
