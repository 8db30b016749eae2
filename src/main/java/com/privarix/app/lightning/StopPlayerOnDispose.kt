/*
 * DisposableEffect body that ties the sound preview player to the lifetime of the screen showing
 * it.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Stops the player when the effect leaves the composition or its keys change, so a preview does
 * not keep playing after the screen goes. Nothing runs at setup; all the work is done in dispose.
 */
internal class StopPlayerOnDispose(private val player: LtSfx.Player) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * A new result object is made each time the effect runs, and its dispose stops the same player
     * given at construction.
     */
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        return object : DisposableEffectResult {
                        override fun dispose() {
                            // stop is called on every dispose, even when no preview was started.
                            player.stop()
                        }
                    }
    }
}
