package com.privarix.app.roles.home

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.privarix.app.roles.RoleHelper

/** Making this app the home app: the HOME role request, the check and the system picker. */
object HomeSetup {
    /** The request code the defaults screen checks in onActivityResult. */
    const val REQ = 609

    /** Asks for the HOME role; where it cannot be asked, opens the home settings. */
    fun request(activity: Activity) {
        RoleHelper.request(activity, RoleManager.ROLE_HOME, REQ)
    }

    /** True when the default handler of the HOME intent is this app. */
    fun isMaxHome(context: Context): Boolean = try {
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        context.packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == context.packageName
    } catch (_: Exception) { false }

    /** Opens the home-app picker: the home settings, else the default-apps screen. */
    fun openPicker(activity: Activity) {
        for (i in listOf(Intent(Settings.ACTION_HOME_SETTINGS),
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))) {
            try { activity.startActivity(i); return } catch (_: Exception) { }
        }
    }
}
