/*
 * Maps a rule's chosen actions and trigger to the permissions they require, and checks or requests
 * access for each one. forActions and forTrigger return Need entries identified by a short key.
 * Each Need built here carries either runtime permissions in perms or one special access, never
 * both. granted tests a single Need. openSpecial opens the system screen where a special access
 * can be turned on.
 */
package com.privarix.app.ui.rule

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.edition.Edition

/**
 * Berechtigungen, die von gewählten Triggern und Aktionen tatsächlich gebraucht
 * werden – und wie man prüft, ob sie fehlen.
 */
object PermissionNeeds {
    /** Sonderzugriffe, deren „Erteilt" nicht über das Laufzeit-Dialog kommt. */
    enum class Special { NOTIF_LISTENER, DND_ACCESS }

    /**
     * @param perms normale Laufzeit-Berechtigungen (alle nötig), ODER
     * @param special ein System-Sonderzugriff.
     */
    data class Need(
        val key: String,
        @StringRes val explainRes: Int,
        val perms: List<String> = emptyList(),
        val special: Special? = null,
    )

    private fun p(vararg s: String) = s.toList()

    fun forActions(actions: List<GestureAction>): List<Need> {
        /**
         * Keyed by Need.key, so several actions needing the same access produce one entry in order
         * of first occurrence; for example, CALL_ANSWER plus CALL_END yields a single "calls"
         * Need. A repeated key overwrites the value with an equal Need but keeps its original
         * position.
         */
        val out = LinkedHashMap<String, Need>()
        for (action in actions) when (action.type) {
            ActionType.CALL_ANSWER, ActionType.CALL_REJECT, ActionType.CALL_END ->
                out["calls"] = Need("calls", R.string.perm_why_answer,
                    p(Manifest.permission.ANSWER_PHONE_CALLS))
            ActionType.SMS_SEND ->
                out["sms"] = Need("sms", R.string.perm_why_sms,
                    p(Manifest.permission.SEND_SMS))
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices
            // NOTIF_SHOW adds nothing.
            ActionType.NOTIF_SHOW -> if (Build.VERSION.SDK_INT >= 33)
                out["post"] = Need("post", R.string.perm_why_post,
                    p(Manifest.permission.POST_NOTIFICATIONS))
            ActionType.SOUND_RINGER, ActionType.SOUND_VOLUME ->
                out["dnd"] = Need("dnd", R.string.perm_why_dnd, special = Special.DND_ACCESS)
            ActionType.NOTIF_READ, ActionType.NOTIF_DISMISS, ActionType.NOTIF_REPLY ->
                out["nl"] = Need("nl", R.string.perm_why_notif_listener,
                    special = Special.NOTIF_LISTENER)
            else -> Unit
        }
        return out.values.toList()
    }

    /**
     * A plain list is enough here because a single trigger adds at most two entries, and their
     * keys never repeat.
     */
    fun forTrigger(t: GestureType, cfg: TriggerConfig): List<Need> {
        val list = ArrayList<Need>()
        when (t) {
            GestureType.SYS_CALL_INCOMING, GestureType.SYS_CALL_ENDED, GestureType.SYS_CALL_MISSED ->
                list.add(Need("phone", R.string.perm_why_phone_state,
                    p(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)))
            GestureType.SYS_WIFI_CONNECTED, GestureType.SYS_WIFI_DISCONNECTED ->
                if (!cfg.ssid.isNullOrBlank())
                    list.add(Need("loc", R.string.perm_why_wifi_ssid,
                        p(Manifest.permission.ACCESS_FINE_LOCATION)))
            // BLUETOOTH_CONNECT exists as a runtime permission from API 31, so Bluetooth triggers
            // need nothing on older versions.
            GestureType.SYS_BT_CONNECTED, GestureType.SYS_BT_DISCONNECTED -> if (Build.VERSION.SDK_INT >= 31)
                list.add(Need("bt", R.string.perm_why_bt,
                    p(Manifest.permission.BLUETOOTH_CONNECT)))
            GestureType.SYS_NOTIFICATION ->
                list.add(Need("nl", R.string.perm_why_notif_listener,
                    special = Special.NOTIF_LISTENER))
            GestureType.GEOFENCE_ENTER, GestureType.GEOFENCE_EXIT -> {
                list.add(Need("loc", R.string.perm_why_geo,
                    p(Manifest.permission.ACCESS_FINE_LOCATION)))
                // Added after "loc" because background location can only be granted once
                // foreground location is held; it exists as a separate permission from API 29.
                if (Build.VERSION.SDK_INT >= 29)
                    list.add(Need("bgloc", R.string.perm_why_bg_location,
                        p(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
            }
            GestureType.TIME_SUN ->
                list.add(Need("coarse", R.string.perm_why_sun,
                    p(Manifest.permission.ACCESS_COARSE_LOCATION)))
            else -> Unit
        }
        return list
    }

    fun granted(c: Context, n: Need): Boolean {
        // When a special access is set, only that access decides the result and perms is not
        // consulted.
        n.special?.let {
            return when (it) {
                Special.NOTIF_LISTENER -> Edition.notificationListenerEnabled(c)
                Special.DND_ACCESS -> (c.getSystemService(NotificationManager::class.java))
                    .isNotificationPolicyAccessGranted
            }
        }
        // Every listed permission must be granted. A Need with empty perms and no special counts
        // as granted, since all() is true on an empty list.
        return n.perms.all {
            ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** Springt an die passende System-Einstellung, sonst an die App-Details. */
    fun openSpecial(c: Context, s: Special) {
        val intent = when (s) {
            Special.NOTIF_LISTENER -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            Special.DND_ACCESS -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        }
        // FLAG_ACTIVITY_NEW_TASK is required because c need not be an Activity. If no activity
        // handles the settings intent, startActivity throws and the catch falls back to this app's
        // details page.
        try {
            c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", c.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
