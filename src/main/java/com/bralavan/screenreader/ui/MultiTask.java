/*
 * Bundles an int and three untyped objects so one Runnable class can carry four different deferred
 * calls. Kinds 0 and 1 run MainActivity sound test steps, kind 2 waits in LightningActivity for an
 * assist turn to end, and kind 3 or higher plays a stream.
 */
package com.bralavan.screenreader.ui;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.service.Sounds;
import com.privarix.app.lightning.LightningActivity;
import com.privarix.app.lightning.LtRealSounds;
import com.privarix.app.lightning.chat.VoiceChatService;
import com.privarix.app.roles.assist.AssistLog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function0;

/** Runs one of several callbacks, chosen by kind; the stream constructor
 *  always uses kind 3. */
public final class MultiTask implements Runnable {
    public final int kind;
    /**
     * The field names fit only kinds 0 and 1. For kind 2, activity holds an AssistLog and extra
     * holds the LightningActivity; for kind 3, activity holds a file path.
     */
    public final Object service, activity, extra;
    public final int value;

    /**
     * The objects are cast only in run, so a mismatch with the kind throws ClassCastException when
     * the task runs.
     */
    public MultiTask(int value, int kind, Object service, Object activity, Object extra) {
        this.kind = kind;
        this.service = service;
        this.value = value;
        this.activity = activity;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.testServiceSoundStep((ReaderService) service, value,
                        (MainActivity) activity, (Function1) extra);
                break;
            case 1:
                MainActivity.testSoundStep((Sounds) service, value,
                        (MainActivity) activity, (Function1) extra);
                break;
            case 2:
                LightningActivity.awaitAssistTurnEnd(
                        (VoiceChatService.Companion) service, value,
                        (AssistLog) activity, (LightningActivity) extra);
                break;
            default:
                // The value goes first here, ahead of the stream, unlike in the other kinds'
                // calls.
                LtRealSounds.Android.playStreamLambda(value,
                        (LtRealSounds.Android) service, (String) activity, (Function0) extra);
        }
    }

    /**
     * Fixing the kind at 3 and taking typed parameters means every cast in the default branch of
     * run succeeds.
     */
    public MultiTask(int value, LtRealSounds.Android stream, String path, Function0 callback) {
        kind = 3;
        this.service = stream;
        this.value = value;
        this.activity = path;
        this.extra = callback;
    }
}
