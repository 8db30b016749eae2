/*
 * Holds the parts of a volume-sequence preset row, plus the custom row's text. These are a
 * semantics block that sets the content description, a composable that draws the text, and a click
 * handler. GestureDropdownMenu gives the same label string to both the semantics and text classes,
 * so the spoken name and the shown name match.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.privarix.app.R
import com.privarix.app.data.model.VolumeSequence

/** A sequence preset's item is read by its spoken name. */
internal class GestureDropdownPresetSemantics(
    private val label: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = label
    }
}

/** A sequence preset's item shows its name followed by its arrows, as the field shows a chosen sequence. */
internal class GestureDropdownPresetText(
    private val preset: List<Int>,
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Plain concatenation: the label, two spaces, then whatever VolumeSequence.arrows returns
        // for the preset list.
        Text(label + "  " + VolumeSequence.arrows(preset))
    }
}

/** Picking a preset reports its keys first and then collapses the dropdown. */
internal class GestureDropdownPresetClick(
    private val onSequence: (List<Int>) -> Unit,
    private val preset: List<Int>,
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSequence(preset)
        setGestureDropdownExpanded(expandedDelegate, false)
    }
}

/** The custom-sequence item's text. */
internal val GestureDropdownCustomText: @Composable () -> Unit = {
    Text(stringResource(R.string.seq_custom))
}
