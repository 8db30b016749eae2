/*
 * Composable menu-item text showing the given caption, with the activity's full class name on a
 * second line.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.util.AppActivities

internal class ActLabel(
    private val txt: String,
    private val act: AppActivities.Act,
) {
    @Composable operator fun invoke() {
        Text("$txt\n${act.cls}")
    }
}
