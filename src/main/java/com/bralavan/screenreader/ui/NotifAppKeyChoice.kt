/*
 * Maps pkg to more.ntKeys[i] in the notification apps object and writes the whole object back to
 * Core as JSON under "notif_apps".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class NotifAppKeyChoice(
    private val more: More,
    private val pkg: String,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val apps = more.ntApps()
        apps.put(pkg, more.ntKeys[i])
        Core.set("notif_apps", apps.toString())
        more.activity.show()
    }
}
