/*
 * Holds the build-time switches that decide which optional toggles, rows, section headers and OEM
 * features the settings and main screens render, plus the fixed card text and the wallet link
 * parts those screens read. All of these are const or top-level vals, so they are set when the app
 * is built and cannot change while it runs; showing or hiding a row means changing a value here
 * and rebuilding. The wallet values are null, which their group header defines as having no link
 * to open. The vals at the end are ready-made composable slot contents: RowScope lambdas for
 * button and row labels and one ColumnScope lambda for a card body, each rendering one string
 * resource so every screen shares a single definition.
 */
package com.privarix.app.edition

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.R

/** Enables OEM-specific features and their settings toggles. */
const val OEM_FEATURE_ENABLED: Boolean = true

/** Show the Backlight (minimum brightness) master toggle in settings. */
const val BACKLIGHT_SHORTCUT_STATUS_ENABLED: Boolean = true

/** Show the Accessibility Shortcut picker in settings. */
const val ACCESSIBILITY_SHORTCUT_STATUS_ENABLED: Boolean = true

/** Show the App Drawer status row at the top of the main screen. */
const val APP_DRAWER_STATUS_ENABLED: Boolean = false

/** Show OEM-specific Multi Key Shortcut options. */
const val OEM_MULTI_KEY_ENABLED: Boolean = true

// ─────────────────────────────────────────────────────────────────────────────
// Remap-shortcut slots: each flag controls whether a slot's master toggle is
// rendered in settings.
// ─────────────────────────────────────────────────────────────────────────────

/** Show the Flashlight remap toggle in settings. */
internal const val FLASHLIGHT_SHORTCUT_ENABLED: Boolean = false

/** Show the Orientation Lock remap toggle in settings. */
internal const val ROTATION_SHORTCUT_ENABLED: Boolean = false

/** Show the Dark Mode remap toggle in settings. */
internal const val DARK_THEME_SHORTCUT_ENABLED: Boolean = false

/** Show the Mobile Data remap toggle in settings. */
internal const val MOBILE_DATA_SHORTCUT_ENABLED: Boolean = false

/** Show the Battery Saver remap toggle in settings. */
internal const val BATTERY_SAVER_SHORTCUT_ENABLED: Boolean = false

/** Show the Lyrics / Karaoke remap toggle in settings. */
internal const val LYRICS_SHORTCUT_ENABLED: Boolean = true

/** Show the Share last value remap toggle in settings. */
internal const val SHARE_FP_SHORTCUT_ENABLED: Boolean = false

/** Show the QR scanner remap toggle in settings. */
internal const val QR_SHORTCUT_ENABLED: Boolean = true

// ─────────────────────────────────────────────────────────────────────────────
// Optional sections and rows.
// ─────────────────────────────────────────────────────────────────────────────

/** Show the "Donate / Open Wallet" row in the main screen. */
internal const val SHOW_WALLET_ROW: Boolean = false

/** Show the Licence row at the bottom of the main screen. */
internal const val SHOW_LICENCE_ROW: Boolean = false

/** Show the "Universal Actions" section header. */
internal const val SHOW_UNIVERSAL_ACTIONS_HEADER: Boolean = false

/** Show the "Other Options" section header. */
internal const val SHOW_OTHER_OPTIONS_HEADER: Boolean = false

/** Show the entire "Other Options" section below Universal Actions. */
internal const val SHOW_OTHER_OPTIONS_SECTION: Boolean = false

/** Show the Blackout (Dim to Black) master toggle. */
internal const val BLACKOUT_SHORTCUT_ENABLED: Boolean = false

/** Show the Notification Guard master toggle. */
internal const val NOTIFICATION_GUARD_ENABLED: Boolean = false

/** Show the Light Logs master toggle. */
internal const val LIGHT_LOGS_SHORTCUT_ENABLED: Boolean = false

/** Show the Reset Accessibility Services action button. */
internal const val RESET_A11Y_BUTTON_ENABLED: Boolean = false

/** Show the Toggle Cleaner master toggle. */
internal const val TOGGLE_CLEANER_ENABLED: Boolean = false

/** Fixed copy for the Scoped-Storage card. */
internal const val SCOPED_STORAGE_STATIC_BODY: String =
    "Modern Android (11+, including Amazon Automotive on Fire OS 8) blocks per-app shared-storage access from the public API: directories like /sdcard/Android/data/<other-pkg>/ return empty even with READ_EXTERNAL_STORAGE + MANAGE_ALL_FILES_ACCESS granted. There is no public API to bypass this."

// ─────────────────────────────────────────────────────────────────────────────
// Wallet deep-link configuration; null when there is no link to open.
// ─────────────────────────────────────────────────────────────────────────────

/** Wallet deep-link host. */
internal val WALLET_DEEP_LINK_HOST: String? = null

/** Wallet deep-link path. */
internal val WALLET_DEEP_LINK_PATH: String? = null

/** Wallet deep-link price. */
internal val WALLET_DEEP_LINK_PRICE: String? = null

/** Enables long-press flash detection for Light Logs. */
internal const val LIGHT_LOGS_LONGPRESS_DETECTION_ENABLED: Boolean = false

/** Show the payment entry point (Customize card and payment sheet). */
internal const val SHOW_PAYMENT_ENTRY_POINT: Boolean = false

// ─────────────────────────────────────────────────────────────────────────────
// Button and card contents.
// ─────────────────────────────────────────────────────────────────────────────

internal val shizukuOpenAppLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.shizuku_open_app))
}

/**
 * Each label is a lambda with RowScope as receiver, so it can be passed straight as the content of
 * a button or other row-scoped slot.
 */
internal val usageLogSendLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lt_usage_log_send))
}

/**
 * The text comes from a string resource, so it follows the device locale and changes when the
 * configuration changes.
 */
internal val creditsOpenLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.credits_open))
}

/**
 * Every label in this group shows a single resource string with no styling of its own, so it takes
 * its text style from the enclosing component.
 */
internal val fmdDefaultsTitleLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.fmd_defaults_title))
}

/**
 * Shows the call management title (resource c1010_title) unchanged.
 */
internal val callManagementTitleLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.c1010_title))
}

/**
 * Renders the fmd_sched_title resource with no modifier of its own, so its size, placement and
 * style inside the row all come from the slot that hosts it; changing the title means editing the
 * string resource, not this lambda.
 */
internal val fmdScheduleTitleLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.fmd_sched_title))
}

/**
 * This lambda has ColumnScope as receiver, so it matches card content slots; the inner Column adds
 * the 16 dp padding that the card itself does not apply.
 */
internal val fingerprintBodyCardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(16.dp)) {
        // bodyMedium is read from the MaterialTheme in effect where this is placed, so its look
        // follows the surrounding theme.
        Text(
            stringResource(R.string.fingerprint_body),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Renders the notif_action_fingerprint resource as row content. The fingerprint body text above is
 * a separate ColumnScope lambda because a card's content slot and a button's content slot take
 * different receivers, so the two cannot share one lambda.
 */
internal val fingerprintActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.notif_action_fingerprint))
}

/**
 * Each label here is a top-level val, so each screen reuses the same lambda instance instead of
 * building a new one.
 */
internal val ltOpenLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lt_open))
}
