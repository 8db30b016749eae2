package com.privarix.app.ui.rule

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.privarix.app.R
import kotlin.math.roundToLong

@Composable
private fun DelayEditor(
    delayMs: Long,
    onChange: (Long) -> Unit,
) {
    // The value is passed as an Int, so the delay string resource expects an integer placeholder.
    val valueText = stringResource(R.string.delay_value, delayMs.toInt())
    Text(
        stringResource(R.string.delay_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
    )
    Text(
        stringResource(R.string.delay_hint),
        style = MaterialTheme.typography.bodySmall,
    )
    val delayTitle = stringResource(R.string.delay_title)
    // The slider below announces the value, so this text is hidden from accessibility services.
    Text(
        valueText,
        modifier = Modifier.clearAndSetSemantics { },
        style = MaterialTheme.typography.bodyMedium,
    )
    // Range 0..5000 with 49 steps gives 51 stops, exactly 100 ms apart, so the slider's own ticks
    // match the snapping below.
    Slider(
        value = delayMs.toFloat(),
        onValueChange = remember(onChange) {
            { raw: Float ->
                // Snap to 100 ms steps.
                val snapped = (raw / 100f).roundToLong() * 100L
                // The raw float is rounded here as well, since a drag can report values between
                // ticks; for example 1234.6 becomes 12.346, rounds to 12, and gives 1200.
                onChange(snapped)
            }
        },
        valueRange = 0f..5000f,
        steps = 49,
        modifier = Modifier.semantics {
            contentDescription = delayTitle
            stateDescription = valueText
        },
    )
    // Each preset lies on the 100 ms grid inside the slider's range, so choosing one puts the
    // slider exactly on a tick.
    FlowChips(
        listOf(0L, 200L, 500L, 1000L, 2000L, 5000L),
        delayMs,
        remember(onChange) { { value: Long -> onChange(value) } },
    )
}
