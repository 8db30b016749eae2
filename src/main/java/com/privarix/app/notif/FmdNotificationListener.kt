package com.privarix.app.notif

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.privarix.app.data.model.GestureType
import com.privarix.app.engine.LastEvents
import com.privarix.app.util.RuleDispatcher

/**
 * System-level source for auto-actions: each posted notification is dispatched as
 * [GestureType.SYS_NOTIFICATION] with its app/title/text/key, and passed on to
 * [NotifAnnounce].
 *
 * Listener access is a Settings toggle. [Companion.active] exposes the current tray.
 */
class FmdNotificationListener : NotificationListenerService() {


    companion object {
        /** The bound instance, or null when access is off / not yet connected. */
        @Volatile
        var instance: FmdNotificationListener? = null
            private set

        /** Whether this app holds notification-listener access (the settings toggle). */
        fun enabled(c: Context): Boolean {
            val flat = Settings.Secure.getString(
                c.contentResolver, "enabled_notification_listeners"
            ) ?: return false
            val mine = ComponentName(c, FmdNotificationListener::class.java)
            // The setting is a ':'-separated list of flattened component names. Entries that
            // cannot be parsed give null and never match.
            return flat.split(':').any { ComponentName.unflattenFromString(it) == mine }
        }

        /** Project a notification's display fields (package name + extras title/text). */
        fun fields(sbn: StatusBarNotification): Fields {
            val extras = sbn.notification.extras
            val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            // Expanded big text is preferred over the short text. Missing fields become empty
            // strings rather than null.
            val text = (extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)
                ?: extras?.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
            return Fields(sbn.packageName, title, text)
        }

        /** Tray snapshot; empty when access is off. */
        fun active(): List<StatusBarNotification> = try {
            // Reading active notifications can throw once the listener is unbound, and that case
            // also gives an empty list.
            instance?.activeNotifications?.toList().orEmpty()
        } catch (e: Exception) {
            emptyList()
        }

        /** Dismiss one notification by key (best-effort). */
        fun cancel(key: String) {
            try {
                instance?.cancelNotification(key)
            } catch (e: Exception) {
            }
        }
    }

    data class Fields(val app: String, val title: String, val text: String)

    override fun onListenerConnected() {
        instance = this
    }

    override fun onListenerDisconnected() {
        // Instance is cleared only when it still points to this object, so a newer connected
        // instance is not overwritten.
        if (instance === this) instance = null
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        if (sbn.packageName == packageName) return // never echo the app's own notifications
        val n = sbn.notification ?: return
        // Group summaries are skipped so a bundled group does not fire once for the summary on top
        // of its children.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return // skip group summaries
        val fields = fields(sbn)
        // Event fields are stored before dispatch, so rules run by this notification see the
        // current values.
        LastEvents.put(
            this,
            "notif_app" to fields.app,
            "notif_title" to fields.title,
            "notif_text" to fields.text,
        )
        RuleDispatcher.dispatchSystem(
            this, GestureType.SYS_NOTIFICATION,
            mapOf(
                "app" to fields.app,
                "title" to fields.title,
                "text" to fields.text,
                "key" to sbn.key,
            )
        )
        // Failures in announcing are swallowed so they cannot break the listener callback after
        // dispatch.
        try { NotifAnnounce.onPosted(this, sbn) } catch (e: Exception) {}
    }

}
