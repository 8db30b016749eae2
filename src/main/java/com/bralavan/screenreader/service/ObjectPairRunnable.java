package com.bralavan.screenreader.service;

/**
 * Holds two untyped objects whose real types depend on which. The cast in each case must match
 * what the constructor received, or run throws ClassCastException.
 */
final public class ObjectPairRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final int which;
    /**
     * Stores the service in second and the plan in first, and fixes which at 5 to match the
     * argument order that case 5 expects.
     */
    public ObjectPairRunnable(ReaderService   context, OcrFix99.Rescan.Plan first) {    this.second = context;    this.first = first;    this.which = 5; }
    public ObjectPairRunnable(Object first, int which,  Object   second) {    this.first = first;    this.second = second;    this.which = which; }
    @Override  public void run   () {
        switch (which) {
             case 0:         ItemActions$build$5.clickSpan((android.text.style.ClickableSpan) first, (ReaderService) second);     break;

            case 1: Actions.dispatchPath((com.bralavan.screenreader.service.Actions) first,  (android.graphics.Path)   second);   break;
            case 2: Actions.dismissKeyguard ((android.app.KeyguardManager)first,(com.bralavan.screenreader.service.Actions)second); break;
            case 3: MediaKeepAlive.runLoop(((MediaKeepAlive) first), (android.media.AudioTrack) second); break;
            case 4: Ocr.deliverResult(
                (kotlin.jvm.functions.Function1) first,    ((Boolean) second));                        break;
            case 5: ((ReaderService) second).ocrRescan(
                    ((OcrFix99.Rescan.Plan)  first).getReason(), ((OcrFix99.Rescan.Plan)  first).getProbe());                        break;
            case 6: ((ReaderService) second).getSpeech().speak(
                ((CharSequence) first).toString(), true, 0, 0, 0);                                                                 break;
            // Any value other than 0 to 6 loads earcons, and expects a Speech in first and a File
            // array in second.
            default: Speech.loadEarconsTask((com.bralavan.screenreader.service.Speech)first,(java.io.File[])second);


        }
    }
}
