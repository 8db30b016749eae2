/*
 * Packs up to four untyped arguments with a selector, so one Runnable class can carry several
 * deferred calls: location delivery, notification handling, main activity pickers, a download
 * failure notice and a key event reader. run casts each stored Object to the parameter type of the
 * chosen target. Callers must therefore store values of exactly those types in the matching slots,
 * or run throws ClassCastException. All fields are final and set once in a constructor, so a
 * posted instance always performs the same call.
 */
package com.bralavan.screenreader.service;

import org.json.JSONObject;

public final class BundleRunnable implements Runnable {
    public final int which;
    public final java.lang.Object first;
    public final java.lang.Object second;
    public final java.lang.Object third;
    public final java.lang.Object fourth;

    /**
     * Typed constructor for the download failure case. It fixes which to 5, stores the context in
     * second and the string in first, matching the slots case 5 reads back.
     */
    public BundleRunnable(android.content.Context second, String first, com.privarix.app.roles.browser.BrowserDownloads.Ui third, android.content.res.Resources fourth) {
        this.which = 5;
        this.second = second;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * General constructor: the caller picks which and must place arguments in the slots the chosen
     * case expects. For example, which 0 expects an AtomicBoolean, a Context, a Location and a
     * Function1, in that order.
     */
    public BundleRunnable(java.lang.Object first, java.lang.Object second, java.lang.Object third, java.lang.Object fourth, int which) {
        this.which = which;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.SpeakLocation.onLastKnownLocation((java.util.concurrent.atomic.AtomicBoolean) first, (android.content.Context) second, (android.location.Location) third, (kotlin.jvm.functions.Function1) fourth);
                break;
            // first must be the service itself, because the call is an instance method on it; a
            // null first throws NullPointerException.
            case 1:
                ((com.bralavan.screenreader.service.ReaderService) first).notificationOf((android.app.Notification) second, (String) third, (String) fourth);
                break;
            case 2:
                com.bralavan.screenreader.ui.MainActivity.pickService2((java.util.ArrayList) first, (com.bralavan.screenreader.ui.MainActivity) second, (java.util.List) third, (kotlin.jvm.functions.Function1) fourth);
                break;
            case 3:
                com.bralavan.screenreader.ui.MainActivity.askForJsonFrom((java.util.List) first, (com.bralavan.screenreader.ui.MainActivity) second, (JSONObject) third, (kotlin.jvm.functions.Function0) fourth);
                break;
            case 4:
                com.bralavan.screenreader.ui.MainActivity.pickActivityFrom((java.util.List) first, (com.bralavan.screenreader.ui.MainActivity) second, (String) third, (kotlin.jvm.functions.Function1) fourth);
                break;
            case 5:
                // Argument order differs from slot order here: second is passed first, because the
                // typed constructor stored the context in second.
                com.privarix.app.roles.browser.BrowserDownloads.notifyFailed(
                        (android.content.Context) second,
                        (String) first,
                        (com.privarix.app.roles.browser.BrowserDownloads.Ui) third,
                        (android.content.res.Resources) fourth);
                break;
            // Any which outside 0 to 5 reaches this branch, casting first to Process, so an
            // out-of-range selector is not rejected.
            default:
                com.privarix.app.shizuku.KeyEventUserService.readEvents(
                        (Process) first,
                        (com.privarix.app.shizuku.KeyEventUserService) second,
                        (com.privarix.app.shizuku.IKeyEventListener) third,
                        (StringBuffer) fourth);
                break;
        }
    }
}
