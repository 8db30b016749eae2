/*
 * Forwards each string it is invoked with to the activity's announceHook.
 */
package com.privarix.app.roles.browser

internal class AnnouncerHookFunction(private val activity: BrowserActivity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.announceHook(text)
    }
}
