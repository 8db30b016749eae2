package com.privarix.app.lightning

// Speaks the text through the phone's TTS only.
    internal suspend fun LightningController.talkPhone(s: String) {
        // The phoneOnly result is ignored here, so failures do not surface to the caller.
        voice.phoneOnly(s)
    }
