/*
 * Click callback that starts LightningKeysActivity with an explicit intent; the intent sets no
 * flags and carries no extras.
 */
package com.privarix.app.lightning

import android.content.Context
import android.content.Intent

/**
 * Opens the keys screen from the given context each time; repeated taps may start several copies.
 */
internal class OpenKeysAction(private val ctx: Context) : Function0<Unit> {
    override fun invoke() {
        ctx.startActivity(Intent(ctx, LightningKeysActivity::class.java))
    }
}
