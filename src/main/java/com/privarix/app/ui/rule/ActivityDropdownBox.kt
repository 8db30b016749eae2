/*
 * Draws the activity picker as a read-only text field anchored to an exposed dropdown menu, with
 * the entries supplied by ActivityMenuItems. The field text and the open flag are MutableState
 * values shared with the menu items. When an item is clicked it updates label, pkg and param and
 * clears actExpanded, and the field then recomposes with the new text. invoke needs the scope of
 * an enclosing ExposedDropdownMenuBox, because both menuAnchor and ExposedDropdownMenu come from
 * it.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.util.AppActivities
import com.privarix.app.util.InstalledApp

@OptIn(ExperimentalMaterial3Api::class)
internal class ActivityDropdownBox(
    private val label: MutableState<String>,
    private val acts: List<AppActivities.Act>,
    private val actExpanded: MutableState<Boolean>,
    private val ctx: Context,
    private val apps: List<InstalledApp>,
    private val pkg: MutableState<String>,
    private val param: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // Only the part of label after " · " is shown; a label without that delimiter yields ""
        // here and falls through to a placeholder.
        val shown =
            label.value.substringAfter(" · ", missingDelimiterValue = "").ifBlank {
                // For example, a label of "Maps · Settings" shows "Settings", while a label of
                // "Maps" falls through to a placeholder: act_none when acts is empty, otherwise
                // act_pick.
                if (acts.isEmpty()) {
                    stringResource(R.string.act_none)
                } else {
                    stringResource(R.string.act_pick)
                }
            }
        // The field is read-only and ignores edits, so its text changes only when label changes.
        TextField(
            value = shown,
            onValueChange = {},
            modifier = with(scope) { Modifier.menuAnchor() }.fillMaxWidth(),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = actExpanded.value) },
        )
        // Dismissal only closes the menu; label, pkg and param keep their previous values.
        scope.ExposedDropdownMenu(
            expanded = actExpanded.value,
            onDismissRequest = { actExpanded.value = false },
        ) {
            // A new ActivityMenuItems is built on each recomposition and run with the menu's
            // ColumnScope, so it always sees the current acts list and state holders.
            ActivityMenuItems(
                acts = acts,
                ctx = ctx,
                apps = apps,
                pkg = pkg,
                param = param,
                label = label,
                actExpanded = actExpanded,
            )(this)
        }
    }
}
