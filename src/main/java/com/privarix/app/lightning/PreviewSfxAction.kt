/*
 * Click callback that plays a preview of the sound with the given id through player.
 */
package com.privarix.app.lightning

/**
 * Starts a preview of this id with false as the second argument to start.
 */
internal class PreviewSfxAction(private val player: LtSfx.Player, private val id: String) : Function0<Unit> {
    override fun invoke() {
        player.start(id, false)
    }
}
