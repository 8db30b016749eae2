package com.privarix.app.lightning

    // ========================================================================
    // PROVIDER PLUMBING
    // ========================================================================
    internal fun LightningController.geminiPcm(pcm: ByteArray) =
        LtStt.gemini(
            s.key(LtProviders.Provider.GEMINI)!!,
            LtWhisper.wav(pcm),
            LtStt.hints(act),
        )
