/*
 * Holds a subject and an argument as plain Objects and casts them to the types its kind expects
 * only when run. Kinds 0 to 5 each call one handler across ReaderLink, ReaderRefService, LiveDiag,
 * LiveFxOut, LiveSpare and LiveWs. Any other kind runs the LiveWs prewarm.
 */
package com.privarix.app.lightning.live;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.util.List;

// Runs one of several background jobs, selected by kind.
public final class LiveTask implements Runnable {
    public final int kind;
    public final Object subject;
    public final Object argument;

    @Override // java.lang.Runnable
    public final void run() {
        // A subject or argument whose type does not suit the kind fails here with
        // ClassCastException, not at construction.
        switch (this.kind) {
            case 0:
                ((ReaderLink) this.subject).read((ParcelFileDescriptor) this.argument);
                return;
            case 1:
                // Kind 1 keeps the chain as subject and the descriptor as argument, even though
                // its dedicated constructor takes the descriptor first.
                ReaderRefService.selfTestPipe((ParcelFileDescriptor) this.argument, (ReaderAec.Chain) this.subject);
                return;
            case 2:
                LiveDiag.postRemoteNow((Context) this.subject, (String) this.argument);
                return;
            case 3:
                LiveFxOut.preloadAll((List) this.subject, (LiveFxOut) this.argument);
                return;
            case 4:
                LiveSpare.ageOut((LiveSpare) this.subject, (LiveWs) this.argument);
                return;
            case 5:
                LiveWs.startReadLoop((LiveWs) this.subject, (BufferedInputStream) this.argument);
                return;
            default:
                // Every kind outside 0 to 5, negative values included, lands here and expects a
                // String subject and a Kotlin no-argument function.
                LiveWs.Companion.runPrewarm((String) this.subject, (kotlin.jvm.functions.Function0) this.argument);
                return;
        }
    }

    public LiveTask(ParcelFileDescriptor descriptor, ReaderAec.Chain chain) {
        this.kind = 1;
        this.argument = descriptor;
        this.subject = chain;
    }

    /**
     * Generic form: the caller sets the kind and must pass the subject and argument types that
     * kind casts to in run.
     */
    public LiveTask(Object obj, int i, Object obj2) {
        this.kind = i;
        this.subject = obj;
        this.argument = obj2;
    }
}
