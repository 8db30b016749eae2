/*
 * Opens audio for a request through LtTts.open, passing two fixed numbers.
 */
package com.privarix.app.lightning

private object OpenAudio : (LtTts.Req) -> LtTts.Audio {
    override fun invoke(req: LtTts.Req): LtTts.Audio = LtTts.open(
        req,
        6000,
        10000,
    )
}
