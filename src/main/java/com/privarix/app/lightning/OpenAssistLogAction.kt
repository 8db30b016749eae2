/*
 * No-argument callback that opens AssistLastLogActivity through an explicit intent built from
 * actCtx, which must be able to start activities.
 */
package com.privarix.app.lightning

import android.content.Context
import android.content.Intent
import com.privarix.app.roles.assist.AssistLastLogActivity

/**
 * Launches the last assist log screen using the context passed in; the launch carries no extras.
 */
internal class OpenAssistLogAction(private val actCtx: Context) : Function0<Unit> {
    override fun invoke() {
        actCtx.startActivity(Intent(actCtx, AssistLastLogActivity::class.java))
    }
}
