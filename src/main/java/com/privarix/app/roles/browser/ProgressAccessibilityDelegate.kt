/*
 * Makes the host view present itself to accessibility services as an enabled progress bar with a
 * percent range of 0 to 100. The current value is read from bar each time node info is built.
 */
package com.privarix.app.roles.browser

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar

internal class ProgressAccessibilityDelegate(private val bar: ProgressBar) : View.AccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = "android.widget.ProgressBar"
        info.isEnabled = true
        // If range info cannot be set, the node keeps its class and enabled state but has no
        // range.
        try {
            info.setRangeInfo(
                AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0f, 100f,
                    bar.progress.toFloat(),
                ),
            )
        } catch (_: Exception) {}
    }
}
