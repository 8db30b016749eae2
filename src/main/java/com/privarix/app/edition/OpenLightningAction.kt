/*
 * No-argument callback that starts LightningActivity with the intent LightningActivity.intent
 * builds for false.
 */
package com.privarix.app.edition

import android.content.Context
import com.privarix.app.lightning.LightningActivity

internal class OpenLightningAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(LightningActivity.intent(context, false))
    }
}
