package com.bralavan.screenreader.service

/** Decides whether reader sounds are muted while another app records from the microphone. */
object MicPolicy {
    /**
     * Mutes only when the mute_on_mic setting is on and some recording is active; a recording
     * started by our own voice assistant (Lightning) never mutes the reader.
     */
    fun shouldMute(enabled: Boolean, activeRecordings: Int, ownListening: Boolean): Boolean =
        enabled && activeRecordings > 0 && !ownListening
}
