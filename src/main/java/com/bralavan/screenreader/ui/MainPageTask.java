/*
 * Defers one MainActivity action. Kind 0 runs the boost, kind 1 recreates the activity, kind 2
 * calls PracticeToggle.showLater, and kind 3 or higher calls ShizukuCheck.showLater.
 */
package com.bralavan.screenreader.ui;

// Runs one of several MainActivity callbacks, chosen by kind.
public final class MainPageTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainPageTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: AdvancedBoostAction.Companion.runBoost(activity); break;
            // recreate destroys this activity instance and builds a new one.
            case 1: activity.recreate(); break;
            case 2: PracticeToggle.Companion.showLater(activity); break;
            default: ShizukuCheck.Companion.showLater(activity); break;
        }
    }
}
