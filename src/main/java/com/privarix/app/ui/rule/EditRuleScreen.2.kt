package com.privarix.app.ui.rule

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privarix.app.data.model.GestureAction

/**
 * Reads and writes the state holder directly; a null value clears the held conditions.
 */
private fun readConditions(state: MutableState<Pair<*, *>?>): Pair<*, *>? {
    return state.value
}

private fun writeConditions(state: MutableState<Pair<*, *>?>, value: Pair<*, *>?) {
    state.value = value
}

/**
 * A null index means no item is selected.
 */
private fun readIndex(state: MutableState<Int?>): Int? {
    return state.value
}

private fun writeIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

/**
 * Options for one action, shown as a bottom sheet; each button only calls back and leaves closing
 * the sheet to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@androidx.compose.runtime.Composable
private fun ActionOptionsSheet(
    action: GestureAction?,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onConditions: () -> Unit,
    onTest: () -> Unit,
    onTestWithConditions: () -> Unit,
    onDelete: () -> Unit,
    onAddInside: (() -> Unit)? = null,
) {
    // With no action there is nothing to show, so the sheet asks to be dismissed and renders
    // nothing; onDismiss may be called during composition.
    if (action == null) {
        onDismiss()
        return
    }
    // Skipping the partial state makes the sheet open fully expanded, so every button is reachable
    // without a drag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context: Context = LocalContext.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = action.title(context),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // The "Add inside" button appears only when a callback is passed; callers that give
            // none get no button.
            onAddInside?.let { add ->
                Button(onClick = add, modifier = Modifier.fillMaxWidth()) {
                    Text("Add inside")
                }
            }
            // Marker actions get no Edit or Conditions buttons, while Test, Test with conditions
            // and Delete show for every action.
            if (!action.type.isMarker()) {
                Button(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
                    Text("Edit")
                }
            }
            if (!action.type.isMarker()) {
                Button(onClick = onConditions, modifier = Modifier.fillMaxWidth()) {
                    Text("Conditions")
                }
            }
            Button(onClick = onTest, modifier = Modifier.fillMaxWidth()) {
                Text("Test")
            }
            Button(onClick = onTestWithConditions, modifier = Modifier.fillMaxWidth()) {
                Text("Test with conditions")
            }
            Button(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                Text("Delete")
            }
            // Bottom space keeps the last button clear of the sheet's lower edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}
