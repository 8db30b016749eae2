/*
 * Collects apps that have a launcher activity as label and package pairs, one entry per package,
 * sorted case-insensitively by label.
 */
package com.privarix.app.util

import android.content.Context
import android.content.Intent
import android.os.Build
import com.privarix.app.lightning.live.CompatUtils

object AppListHelper {

    fun listLaunchableApps(context: Context): List<InstalledApp> {
        val pm = context.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 and later uses the flags object from CompatUtils, and older releases use the int
        // overload.
        val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(mainIntent, CompatUtils.resolveInfoFlags())
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(mainIntent, 0)
        }
        // When a package has several launcher activities, distinctBy keeps the first one's label.
        return activities
            .map { info ->
                InstalledApp(
                    label = info.loadLabel(pm).toString(),
                    packageName = info.activityInfo.packageName,
                )
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }
}
