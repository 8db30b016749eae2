/*
 * Compares by postTime with the arguments swapped, so a later post sorts earlier. Both items must
 * be StatusBarNotification.
 */
package com.privarix.app.system

import android.service.notification.StatusBarNotification
import java.util.Comparator

/** Orders notifications newest first. */
class MaxActionsMatchingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as StatusBarNotification).postTime, (a as StatusBarNotification).postTime)
}
