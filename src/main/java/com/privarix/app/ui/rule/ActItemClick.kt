/*
 * Click handler for one activity entry: it stores AppActivities.param for the current package and
 * this activity's class, builds a readable label, then closes the activity menu.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.util.AppActivities
import com.privarix.app.util.InstalledApp

internal class ActItemClick(
    private val act: AppActivities.Act,
    private val apps: List<InstalledApp>,
    private val pkg: MutableState<String>,
    private val param: MutableState<String>,
    private val label: MutableState<String>,
    private val actExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        param.value = AppActivities.param(pkg.value, act.cls)
        val appLabel = apps.firstOrNull { it.packageName == pkg.value }?.label ?: pkg.value
        // For example, app "Clock", activity "Alarm" and class a.b.AlarmActivity give "Clock ·
        // Alarm (AlarmActivity)"; an unlisted package shows the raw package name instead.
        label.value = "$appLabel · ${act.label} (${act.cls.substringAfterLast('.')})"
        actExpanded.value = false
    }
}
