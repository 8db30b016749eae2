/*
 * Pairs two untyped values with a selector to defer one of eight actions: clicking a span,
 * dispatching a swipe along a path, swiping up on an insecure lock screen, running a media
 * keep-alive loop, invoking a boolean callback, an OCR rescan, speaking text, or loading earcons.
 */
package com.bralavan.screenreader.service;

final public class ObjectPairRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final int which;
    /**
     * The plan constructor fixes which to 5 and stores the service in second, the slot case 5
     * reads.
     */
    public ObjectPairRunnable(ReaderService   context, OcrFingerGate.Rescan.Plan first) {    this.second = context;    this.first = first;    this.which = 5; }
    public ObjectPairRunnable(Object first, int which,  Object   second) {    this.first = first;    this.second = second;    this.which = which; }
    @Override  public void run   () {
        switch (which) {
             case 0:         ItemActions.INSTANCE.clickSpan((android.text.style.ClickableSpan) first, (ReaderService) second);     break;

            // The stroke starts at 0 and lasts 300 milliseconds. Any failure while building or
            // dispatching the gesture is swallowed, so a bad path simply does nothing.
            case 1: try { ((com.bralavan.screenreader.service.Actions) first).getSvc().dispatchGesture(new android.accessibilityservice.GestureDescription.Builder().addStroke(new android.accessibilityservice.GestureDescription.StrokeDescription((android.graphics.Path) second, 0, 300)).build(), null, null); } catch (Throwable ignored) {}   break;
            // Swipes up only when the keyguard is showing and the device has no secure lock, so a
            // PIN, pattern or password screen is left alone.
            case 2: if (((android.app.KeyguardManager) first).isKeyguardLocked() && !((android.app.KeyguardManager) first).isDeviceSecure()) ((com.bralavan.screenreader.service.Actions) second).swipeUp(); break;
            case 3: MediaKeepAlive.runLoop(((MediaKeepAlive) first), (android.media.AudioTrack) second); break;
            case 4: ((kotlin.jvm.functions.Function1) first).invoke(
                ((Boolean) second));                        break;
            case 5: ((ReaderService) second).ocrRescan(
                    ((OcrFingerGate.Rescan.Plan)  first).getReason(), ((OcrFingerGate.Rescan.Plan)  first).getProbe());                        break;
            case 6: ((ReaderService) second).getSpeech().speak(
                ((CharSequence) first).toString(), true, 0, 0, 0);                                                                 break;
            default: ((com.bralavan.screenreader.service.Speech) first).loadEarconsTask((java.io.File[]) second);


        }
    }
}
