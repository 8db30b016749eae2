package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privarix.app.util.AppActivities
import com.privarix.app.util.InstalledApp

/** One activity row's text in the APP_ACTIVITY menu. */
internal class ActivityItemText(private val text: String, private val act: AppActivities.Act) {
    @Composable
    operator fun invoke() {
        Text(text)
    }
}

/**
 * Picks [act]: param becomes "pkg/cls", the label the app's name (or the class when the app is not
 * listed), and the menu closes.
 */
internal class ActivityItemClick(
    private val act: AppActivities.Act,
    private val apps: List<InstalledApp>,
    private val pkg: MutableState<String>,
    private val param: MutableState<String>,
    private val label: MutableState<String>,
    private val actExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        param.value = AppActivities.param(pkg.value, act.cls)
        label.value = apps.firstOrNull { it.packageName == pkg.value }?.label ?: act.cls
        actExpanded.value = false
    }
}
