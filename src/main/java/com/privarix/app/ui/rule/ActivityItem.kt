/*
 * Wraps one activity's text so a menu item can take it as its composable text and draw it with a
 * plain Text.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privarix.app.util.AppActivities

/** One activity row's text in the APP_ACTIVITY menu. */
internal class ActivityItemText(private val text: String, private val act: AppActivities.Act) {
    @Composable
    operator fun invoke() {
        Text(text)
    }
}
