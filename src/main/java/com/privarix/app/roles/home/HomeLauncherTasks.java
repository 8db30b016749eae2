package com.privarix.app.roles.home;

/** Runs one of several {@code HomeLauncherActivity} tasks, chosen by {@code kind}. */
public final class HomeLauncherTasks implements Runnable {
    public final int kind;
    public final HomeLauncherActivity activity;

    public HomeLauncherTasks(HomeLauncherActivity homeLauncherActivity, int i) {
        this.kind = i;
        this.activity = homeLauncherActivity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 are the search debounce, warmLightning and onCreate tasks. Every other
        // value is the task that refreshApps posts once it has read the apps: it shows them.
        switch (this.kind) {
            case 0:
                this.activity.render();
                return;
            case 1:
                this.activity.warmLightning();
                return;
            case 2:
                this.activity.showCachedThenRefresh();
                return;
            default:
                this.activity.render();
                return;
        }
    }
}
