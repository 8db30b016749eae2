/*
 * Forwards a MediaPlayer completion to one of three LtRealSounds.Android handlers, chosen by kind.
 * Each handler gets the stored sounds object, user count and owner function, then the finished
 * player.
 */
package com.privarix.app.lightning;

import android.media.MediaPlayer;

public final class RealSoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;

    /**
     * Arguments are taken in the same order as RealSoundErrorListener, but the kind numbering
     * differs. Here 0 is bundled and 1 is downloaded, while there 0 is stream and 1 is bundled. A
     * bundled player therefore needs kind 0 here and kind 1 there.
     */
    public RealSoundCompletionListener(LtRealSounds.Android android, int userCount, kotlin.jvm.functions.Function0 owner, int kind) {
        this.kind = kind;
        this.sounds = android;
        this.$userCount = userCount;
        this.$owner = owner;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // kind 0 goes to onBundledComplete and 1 to onDownloadedComplete. Any other value goes to
        // onStreamComplete.
        switch (this.kind) {
            case 0:
                {
                    // Copying the final fields into locals passes exactly the values captured at
                    // construction.
                    int userCount = this.$userCount;
                    kotlin.jvm.functions.Function0 owner = this.$owner;
                    LtRealSounds.Android.onBundledComplete(this.sounds, userCount, owner, mediaPlayer);
                    return;
                }
            case 1:
                {
                    int userCount = this.$userCount;
                    kotlin.jvm.functions.Function0 owner = this.$owner;
                    LtRealSounds.Android.onDownloadedComplete(this.sounds, userCount, owner, mediaPlayer);
                    return;
                }
            default:
                {
                    int userCount = this.$userCount;
                    kotlin.jvm.functions.Function0 owner = this.$owner;
                    LtRealSounds.Android.onStreamComplete(this.sounds, userCount, owner, mediaPlayer);
                    return;
                }
        }
    }
    public final LtRealSounds.Android sounds;
    public final kotlin.jvm.functions.Function0 $owner;
    /**
     * Fixed at construction, so every completion reports this count even if the caller's count
     * changes later.
     */
    public final int $userCount;
}
