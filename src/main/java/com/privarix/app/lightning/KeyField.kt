/*
 * Draws one single-line outlined field for entering an API key. The caller owns the text and
 * receives every edit through onChange; the field itself only remembers whether the text is
 * revealed. The placeholder shows whether a key is already saved, and shapeOk decides when a typed
 * value gets the error state and its supporting message.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.privarix.app.R

/**
 * One API key field: masked unless shown, with a show/hide button; a typed value of the wrong
 * shape is flagged. The stored key is never put in the field: [hasOwn] only says one is saved.
 */
@Composable
fun KeyField(
    label: String,
    hasOwn: Boolean,
    value: String,
    shapeOk: (String) -> Boolean = KeyFieldShapeCheck(),
    onChange: (String) -> Unit,
) {
    // Plain remember, so the field goes back to masked whenever it leaves composition.
    var show by remember { mutableStateOf(false) }
    // Blank text is never flagged, so an empty field shows only the placeholder; "abc" is flagged
    // when shapeOk("abc") is false.
    val bad = value.isNotBlank() && !shapeOk(value)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text(stringResource(if (hasOwn) R.string.lt_key_set else R.string.lt_key_none)) },
        singleLine = true,
        isError = bad,
        supportingText = if (bad) ({ Text(stringResource(R.string.lt_bad_key)) }) else null,
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            TextButton(onClick = { show = !show }) {
                // The label names what a tap does next: hide while the key is shown, show while it
                // is masked.
                Text(stringResource(if (show) R.string.lt_hide_key else R.string.lt_show_key))
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
