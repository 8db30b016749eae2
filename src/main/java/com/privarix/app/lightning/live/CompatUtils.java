/*
 * Static helpers around typed Android APIs: PackageManager flag objects, registering a back
 * callback, and reading Intent-typed parcelable extras. Callers must be on API level 33 or higher,
 * where these typed overloads and OnBackInvokedDispatcher exist.
 */
package com.privarix.app.lightning.live;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class CompatUtils {
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }

    /**
     * Throws ClassCastException if cb is not an OnBackInvokedCallback.
     */
    public static OnBackInvokedCallback asBackCallback(Object cb) { return (OnBackInvokedCallback) cb; }

    public static Object getDataExtra(Intent intent) {
        // Reads the extra stored under the key "data" as an Intent, giving null when it is absent.
        return intent.getParcelableExtra("data", Intent.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher oBID, OnBackInvokedCallback cb) {
        // PRIORITY_OVERLAY ranks this callback above default-priority callbacks, so it receives
        // back events first.
        oBID.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, cb);
    }

    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
