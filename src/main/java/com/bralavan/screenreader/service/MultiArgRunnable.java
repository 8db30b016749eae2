/*
 * Packs up to three untyped arguments with a selector, so one Runnable can carry many deferred
 * calls. These include location lookup, remote log sending, screen summaries, main activity
 * pickers and imports, a live socket open, browser download and call agent tasks, an in-call
 * announcement, and a metadata load on an executor. Each case casts the stored Objects to the
 * target's parameter types, so callers must match the slot order for that case or run throws
 * ClassCastException. Fields are final and fixed in a constructor.
 */
package com.bralavan.screenreader.service;

import org.json.JSONObject;

public final class MultiArgRunnable implements Runnable {
    public final int which;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * In the general constructor which comes first, unlike in the typed ones, and the caller is
     * responsible for slot types; for example, which 2 expects the service, a String and a List.
     */
    public MultiArgRunnable(int which, Object first, Object second, Object third) {
        this.which = which;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Typed constructor for remote log sending; it fixes which to 1. The String lands in second
     * and the callback in third, matching how case 1 reads them back.
     */
    public MultiArgRunnable(android.content.Context first, kotlin.jvm.functions.Function1 third, String second) {
        this.which = 1;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    /**
     * Typed constructor for the download start notice; it fixes which to 10 and stores the Ui in
     * second, the slot case 10 reads first.
     */
    public MultiArgRunnable(com.privarix.app.roles.browser.BrowserDownloads.Ui second, android.content.Context first, String third) {
        this.which = 10;
        this.second = second;
        this.first = first;
        this.third = third;
    }

    @Override
    public void run() {
        switch (which) {
            // The location manager comes in through second, already obtained by the caller, so run
            // does no system service lookup.
            case 0:
                com.bralavan.screenreader.service.SpeakLocation.runLocate((android.content.Context) first, (android.location.LocationManager) second, (kotlin.jvm.functions.Function1) third);
                break;
            case 1:
                com.bralavan.screenreader.service.PerfLog.sendRemote((android.content.Context) first, (kotlin.jvm.functions.Function1) third, (String) second);
                break;
            case 2:
                com.bralavan.screenreader.service.ScreenSummary.summarizeInBackground((com.bralavan.screenreader.service.ReaderService) first, (String) second, (java.util.List) third);
                break;
            case 3:
                com.bralavan.screenreader.service.ScreenSummary.speakSummary((String) first, (com.bralavan.screenreader.service.ReaderService) second, (String) third);
                break;
            case 4:
                com.bralavan.screenreader.ui.MainActivity.pickActivity2((com.bralavan.screenreader.ui.MainActivity) first, (String) second, (kotlin.jvm.functions.Function1) third);
                break;
            case 5:
                com.bralavan.screenreader.ui.MainActivity.pickApp3((com.bralavan.screenreader.ui.MainActivity) first, (java.util.List) second, (kotlin.jvm.functions.Function1) third);
                break;
            case 6:
                // Case 6 and case 7 cast third to Function0 rather than to Function1.
                com.bralavan.screenreader.ui.MainActivity.importPack2((com.bralavan.screenreader.ui.MainActivity) first, (String) second, (kotlin.jvm.functions.Function0) third);
                break;
            case 7:
                com.bralavan.screenreader.ui.MainActivity.askForJson((com.bralavan.screenreader.ui.MainActivity) first, (JSONObject) second, (kotlin.jvm.functions.Function0) third);
                break;
            case 8:
                com.bralavan.screenreader.ui.MainActivity.fillSpeechLayout((java.util.ArrayList) first, (com.bralavan.screenreader.ui.MainActivity) second, (android.widget.LinearLayout) third);
                break;
            // The socket owner sits in second, between the two strings; swapping it with first
            // makes the cast fail.
            case 9:
                com.privarix.app.lightning.live.LiveSpare.openSocketAsync((String) first, (com.privarix.app.lightning.live.LiveSpare) second, (String) third);
                break;
            case 10:
                com.privarix.app.roles.browser.BrowserDownloads.notifyStarted(
                        (com.privarix.app.roles.browser.BrowserDownloads.Ui) second,
                        (android.content.Context) first,
                        (String) third);
                break;
            case 11:
                com.privarix.app.roles.call.CallAgentService.startRunTask(
                        (com.privarix.app.roles.call.CallAgentService) first,
                        (String) second,
                        (String) third);
                break;
            case 12:
                com.privarix.app.roles.dialer.InCallActivity.postAnnounce(
                        (android.widget.Button) first,
                        (CharSequence) second,
                        (android.widget.TextView) third);
                break;
            // Every which above 12 or below 0 reaches this loader branch.
            default:
                // Loads the EmojiCompat metadata on the given executor and reports failures to the callback.
                m1.a_2 loader = (m1.a_2) first;
                m0.c_2 callback = (m0.c_2) second;
                java.util.concurrent.ThreadPoolExecutor executor =
                        (java.util.concurrent.ThreadPoolExecutor) third;
                // The RuntimeException for a missing config is thrown inside this try. It is
                // caught below like any other failure and reaches the callback rather than the
                // caller of run.
                try {
                    // The config is built from loader.k cast to a Context. A null result means no
                    // config was available and is turned into the exception below.
                    androidx.recyclerview.widget.A_2 config = m2.m_2.n((android.content.Context) loader.k);
                    if (config == null)
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");

                    r1.s_2 metadataLoader = (r1.s_2) config.b;
                    // The executor is assigned while holding the loader's lock object m, so the
                    // write is ordered with other code that synchronizes on m. The call after the
                    // block then gets a new r1.m_2 built from the same callback and executor.
                    synchronized (metadataLoader.m) {
                        metadataLoader.o = executor;
                    }

                    ((r1.j_2) config.b).k(new r1.m_2(callback, executor));
                }
                catch (Throwable t) {
                    // The callback receives the throwable first, and then the executor is shut
                    // down. After shutdown it accepts no new tasks, though tasks already queued
                    // still run.
                    callback.j(t);
                    executor.shutdown();
                }
                break;
        }
    }
}
