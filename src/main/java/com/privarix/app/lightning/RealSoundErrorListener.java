/*
 * Forwards a MediaPlayer error to one of three LtRealSounds.Android handlers, chosen by kind. Each
 * handler gets the stored sounds object, user count and owner, plus the player and its what and
 * extra codes.
 */
package com.privarix.app.lightning;

import android.media.MediaPlayer;

public final class RealSoundErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;

    public RealSoundErrorListener(LtRealSounds.Android android, int userCount, kotlin.jvm.functions.Function0 owner, int kind) {
        this.kind = kind;
        this.sounds = android;
        this.$userCount = userCount;
        this.$owner = owner;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // kind 0 goes to onStreamError and 1 to onBundledError. Any other value goes to
        // onDownloadedPlayerError, which is the reverse of the completion listener's first two
        // kinds.
        switch (this.kind) {
            case 0:
                {
                    int userCount = this.$userCount;
                    kotlin.jvm.functions.Function0 owner = this.$owner;
                    return LtRealSounds.Android.onStreamError(this.sounds, userCount, owner, mediaPlayer, what, extra);
                }
            case 1:
                {
                    int userCount = this.$userCount;
                    kotlin.jvm.functions.Function0 owner = this.$owner;
                    return LtRealSounds.Android.onBundledError(this.sounds, userCount, owner, mediaPlayer, what, extra);
                }
            default:
                {
                    int userCount = this.$userCount;
                    kotlin.jvm.functions.Function0 owner = this.$owner;
                    return LtRealSounds.Android.onDownloadedPlayerError(this.sounds, userCount, owner, mediaPlayer, what, extra);
                }
        }
    }
    public final LtRealSounds.Android sounds;
    public final kotlin.jvm.functions.Function0 $owner;
    /**
     * Captured once at construction and passed to every error callback of this instance.
     */
    public final int $userCount;
}
