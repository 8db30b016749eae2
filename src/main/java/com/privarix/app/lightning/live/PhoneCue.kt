package com.privarix.app.lightning.live

/** Session mechanics from the phone, always. */
internal suspend fun LiveService.phoneCue(s: String) {
    // Sent through the phone voice only, whatever output the session uses.
    voice.phoneOnly(s)
}
