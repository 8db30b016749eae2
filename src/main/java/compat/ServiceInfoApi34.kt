/*
 * Both calls set the requested motion event sources to zero; callers must check for API 34 first,
 * as @RequiresApi marks the whole object.
 */
package compat

import android.accessibilityservice.AccessibilityServiceInfo
import androidx.annotation.RequiresApi

/** Service-info members added in API 34, kept apart so older devices never load them. */
@RequiresApi(34)
object ServiceInfoApi34 {
    /** No raw motion events from any input source; gestures come from the system detector. */
    fun disableMotionEvents(info: AccessibilityServiceInfo) {
        info.setMotionEventSources(0)
    }

    /** Back to the default when the reader is off: no motion event sources requested. */
    fun reset(info: AccessibilityServiceInfo) {
        info.setMotionEventSources(0)
    }
}
