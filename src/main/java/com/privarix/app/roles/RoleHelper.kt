package com.privarix.app.roles

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import com.privarix.app.R

/**
 * Helpers for checking and requesting default app roles, with fallbacks to
 * the system settings screens where the role dialog is not available.
 */
object RoleHelper {

    /**
     * Any exception or a missing RoleManager counts as not held, so callers never see a failure.
     */
    private fun heldRm(context: Context, role: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val rm = context.getSystemService(RoleManager::class.java)
            rm?.isRoleHeld(role) == true
        } catch (_: Exception) { false }
    }

    fun available(context: Context, role: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val rm = context.getSystemService(RoleManager::class.java)
            rm?.isRoleAvailable(role) == true
        } catch (_: Exception) { false }
    }

    fun assistantHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return heldRm(context, RoleManager.ROLE_ASSISTANT)
    }

    fun browserHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return heldRm(context, RoleManager.ROLE_BROWSER)
    }

    // Notes: ROLE_NOTES added in API 34
    fun notesHeld(context: Context): Boolean {
        // Raw 34 rather than a named constant; below it the notes role does not exist.
        if (Build.VERSION.SDK_INT < 34) return false
        return heldRm(context, RoleManager.ROLE_NOTES)
    }
    /**
     * Home status comes from HomeSetup, not RoleManager, so it has no SDK check here.
     */
    fun homeHeld(context: Context): Boolean =
            com.privarix.app.roles.home.HomeSetup.isMaxHome(context)

    fun dialerHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return heldRm(context, RoleManager.ROLE_DIALER)
    }
    /** Whether the contacts-filters alias component is enabled. */
    fun contactsFiltersOn(context: Context): Boolean =
            try {
                // Only an explicit ENABLED state counts; DEFAULT counts as off even when the
                // manifest enables the alias.
                context.packageManager.getComponentEnabledSetting(contactsAlias(context)) ==
                        android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } catch (_: Exception) { false }

    /** Default handler for web links, or null when none is set (the system chooser). */
    fun realDefaultBrowser(context: Context): android.content.pm.ResolveInfo? {
        return try {
            // Any https link works as a probe here; only the resolved handler matters, not the
            // address.
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://example.com"))
                    .addCategory(android.content.Intent.CATEGORY_BROWSABLE)
            val pm = context.packageManager
            @Suppress("DEPRECATION") val ri = pm.resolveActivity(intent,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
            val pkg = ri?.activityInfo?.packageName
            // A resolved package of "android" means the system chooser answered, that is, no
            // default is set, so it is reported as null.
            if (ri?.activityInfo != null && pkg != "android") ri else null
        } catch (_: Exception) { null }
    }

    /** True when this app is the default browser. */
    fun realDefaultBrowserIsMax(context: Context): Boolean =
            realDefaultBrowser(context)?.activityInfo?.packageName == context.packageName

    /** Name of the default browser: this app's browser label when it is the
     *  default, the other app's name otherwise, or a fallback text when no
     *  browser is set as default. */
    fun realDefaultBrowserLabel(context: Context): String {
        val host = realDefaultBrowser(context)
        val pkg = host?.activityInfo?.packageName
        return when {
            // Checked before the null test, because a null host has a null package, which never
            // equals this package name.
            pkg == context.packageName -> context.getString(R.string.fmd_lbl_browser)
            host != null -> try {
                // If the label cannot be loaded, the package name is shown instead, and the
                // no-default text only when that is also null.
                host.activityInfo.applicationInfo.loadLabel(context.packageManager).toString()
            } catch (_: Exception) { pkg ?: context.getString(R.string.fmd_browser_no_default) }
            else -> context.getString(R.string.fmd_browser_no_default)
        }
    }

    // Opens the system role-request dialog when the role is available and not
    // yet held; otherwise falls back to the settings screens. The caller
    // handles the result for `requestCode`.
    fun request(activity: Activity, role: String, requestCode: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = activity.getSystemService(RoleManager::class.java)
                if (rm != null && rm.isRoleAvailable(role) && !rm.isRoleHeld(role)) {
                    val intent = rm.createRequestRoleIntent(role)
                    activity.startActivityForResult(intent, requestCode)
                    return
                }
            }
        } catch (_: Exception) { }
        // Reached when the role is unavailable, already held, the manager is missing, the SDK is
        // below Q, or any call above throws; an already-held role therefore opens settings instead
        // of a dialog.
        openSettingsFallback(activity, role)
    }

    fun setContactsFilters(context: Context, on: Boolean) {
        try {
            val alias = contactsAlias(context)
            // DEFAULT rather than DISABLED when turning off, so the alias returns to whatever
            // state the manifest declares; DONT_KILL_APP keeps this process alive during the
            // change.
            context.packageManager.setComponentEnabledSetting(alias,
                if (on) android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                android.content.pm.PackageManager.DONT_KILL_APP)
        } catch (_: Exception) { }
    }

    private fun contactsAlias(context: Context): android.content.ComponentName =
            android.content.ComponentName(context,
                    "com.privarix.app.roles.contacts.ContactsFiltersAlias")

    fun openSettingsFallback(context: Context, role: String) {
        // Per-role fallback. None of these are guaranteed to exist on every
        // device — try the most specific intent first, fall back to system settings.
        // Each `listOf` is ordered: best → worst; the first one that starts wins.
        val attempts: List<Intent> =
            when {
                // Branches are checked top to bottom by substring, so a role string containing
                // several keywords takes the first matching branch.
                role.contains("BROWSER") -> listOf(
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS))
                // Any role string containing "HOME" matches here, so the equality check adds no
                // extra case.
                role.contains("HOME") || role == "HOME" -> listOf(
                    Intent(Settings.ACTION_HOME_SETTINGS),
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                role.contains("ASSISTANT") -> listOf(
                    Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                    Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                // The SMS change-default intent carries this package so the prompt targets this
                // app; if it fails to start, the default-apps screen is tried.
                role.contains("SMS") -> listOf(
                    Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName),
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                role.contains("DIALER") -> listOf(
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS))
                else -> listOf(
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS))
            }
        // Each intent is tried in order and the first one that starts ends the loop; when every
        // attempt throws, nothing is opened and no error reaches the caller.
        for (intent in attempts) {
            try {
                // Required because the context may not be an activity; starting an activity from a
                // non-activity context without a new task throws.
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            } catch (_: Exception) { /* try next */ }
        }
    }
}
