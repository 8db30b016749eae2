package com.privarix.app.roles.browser

import com.privarix.app.roles.RoleSpeak

/** Stops the role's speech. */
internal object StopSpeakAction : () -> Unit {
    /**
     * Lets this stop be passed wherever a () -> Unit is expected.
     */
    override fun invoke() = RoleSpeak.stop()
}
