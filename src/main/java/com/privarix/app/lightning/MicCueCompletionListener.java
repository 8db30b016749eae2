/*
 * Hands each finished MediaPlayer to LtMicCue.releasePlayer. Because it keeps no state, one
 * instance can serve many players.
 */
package com.privarix.app.lightning;

import android.media.MediaPlayer;

public final class MicCueCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        LtMicCue.releasePlayer(mediaPlayer);
    }
}
