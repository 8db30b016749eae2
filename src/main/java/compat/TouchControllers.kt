/*
 * Both fetches pass Walker.PREFETCH to the API 33 getChild and getRoot overloads; callers must
 * check for API 33 before using them.
 */
package compat

import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.annotation.RequiresApi
import com.bralavan.screenreader.service.Walker

/** Node fetches with a prefetch strategy (API 33), so a walk needs fewer binder calls. */
@RequiresApi(33)
object TouchControllers {
    fun child(n: AccessibilityNodeInfo, i: Int): AccessibilityNodeInfo? = n.getChild(i, Walker.PREFETCH)

    fun root(w: AccessibilityWindowInfo): AccessibilityNodeInfo? = w.getRoot(Walker.PREFETCH)
}
