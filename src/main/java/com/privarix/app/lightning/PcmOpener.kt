package com.privarix.app.lightning


// Opens the PCM player at the given sample rate.
internal class PcmOpener(
    private val player: LightningVoice.PcmPlayer,
) : Function1<Int, kotlin.Unit> {
    override fun invoke(rate: Int) {
        // The second argument is fixed at 1.0f for every open.
        player.open(rate, 1.0f)
    }
}
