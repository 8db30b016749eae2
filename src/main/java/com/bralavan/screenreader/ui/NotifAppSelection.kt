/*
 * Sets or clears pkg's entry in the "notif_apps" object and then redraws the activity.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class NotifAppSelection(
    private val more: More,
    private val pkg: String,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val apps = more.ntApps()
        // Index 4 removes the entry, and any other index stores more.ntKeys[i].
        if (i == 4) apps.remove(pkg) else apps.put(pkg, more.ntKeys[i])
        // An empty object is saved as "" rather than "{}".
        Core.set("notif_apps", if (apps.length() == 0) "" else apps.toString())
        more.activity.show()
    }
}
