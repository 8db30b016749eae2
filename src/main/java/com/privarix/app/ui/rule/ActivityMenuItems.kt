/*
 * Emits one dropdown entry per activity in acts into the menu column passed as scope. Each entry's
 * text joins the activity label, the last segment of its class name and, for a non-exported
 * activity, a private marker. Clicking an entry hands the act and the shared state to
 * ActItemClick.
 */
package com.privarix.app.ui.rule

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import com.privarix.app.util.AppActivities
import com.privarix.app.util.InstalledApp

internal class ActivityMenuItems(
    private val acts: List<AppActivities.Act>,
    private val ctx: Context,
    private val apps: List<InstalledApp>,
    private val pkg: MutableState<String>,
    private val param: MutableState<String>,
    private val label: MutableState<String>,
    private val actExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // With label "Settings", cls "a.b.SettingsActivity" and exported false, the text is
        // "Settings (SettingsActivity) — " followed by the act_private string. A cls with no '.'
        // is shown whole, and an empty acts list produces no entries.
        acts.forEach { act ->
            DropdownMenuItem(
                text = {
                    ActivityItemText(
                        text =
                            act.label +
                                " (" +
                                act.cls.substringAfterLast('.', act.cls) +
                                ")" +
                                if (act.exported) "" else " — " +
                                    ctx.getString(
                                        R.string.act_private,
                                    ),
                        act = act,
                    )()
                },
                onClick =
                    ActItemClick(
                        act = act,
                        apps = apps,
                        pkg = pkg,
                        param = param,
                        label = label,
                        actExpanded = actExpanded,
                    ),
            )
        }
    }
}
