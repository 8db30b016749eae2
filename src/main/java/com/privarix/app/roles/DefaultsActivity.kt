package com.privarix.app.roles

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.roles.assist.AssistEntryActivity
import com.privarix.app.roles.browser.BrowserActivity
import com.privarix.app.roles.call.CallPrefs
import com.privarix.app.roles.contacts.ContactsActivity
import com.privarix.app.roles.home.HomeLauncherActivity
import com.privarix.app.roles.home.HomeSetup
import com.privarix.app.roles.notes.NotesActivity
import com.privarix.app.roles.wallet.WalletActivity
import com.privarix.app.sched.ScheduledTasksActivity
import com.privarix.app.util.SayOnce

/**
 * Default-apps screen: the place where the user sets Browser, Home, Assistant and
 * the other defaults.
 *
 * Each status row says whether the app currently holds the role, and the browser
 * row also shows what the effective default really is.
 */
class DefaultsActivity : AppCompatActivity() {
    private lateinit var statusBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        box.addView(TextView(this).apply {
            text = getString(R.string.fmd_defaults_title)
            contentDescription = getString(R.string.fmd_defaults_title)
            textSize = 22f
            setPadding(0, 0, 0, 12)
        })
        box.addView(TextView(this).apply {
            text = getString(R.string.fmd_defaults_intro)
            contentDescription = getString(R.string.fmd_defaults_intro)
            setPadding(0, 0, 0, 24)
        })
        // This must be assigned before refreshStatus runs, since that function uses the lateinit
        // field.
        statusBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(statusBox)

        // Adds the role button (runs the request) and, when an open action exists, an "Open" button.
        fun roleBtn(label: Int, open: (() -> Unit)?, request: () -> Unit) {
            box.addView(Button(this).apply {
                text = getString(label)
                contentDescription = getString(label)
                setOnClickListener { request() }
            })
            if (open != null) box.addView(Button(this).apply {
                text = getString(R.string.fmd_defaults_open)
                // The label is prefixed so a screen reader can tell the many identical "Open"
                // buttons apart.
                contentDescription = getString(label) + " — " + getString(R.string.fmd_defaults_open)
                setOnClickListener { open() }
            })
        }

        // ── BROWSER — "Browser is default" when the real default resolves to this
        // app, else a request for the browser role or the default-apps settings. ──
        roleBtn(R.string.fmd_role_browser,
            { startActivity(Intent(this, BrowserActivity::class.java)) }
        ) {
            when {
                // This is checked before the role request. When the app already is the effective
                // default, the button only speaks, so no redundant system prompt opens.
                RoleHelper.realDefaultBrowserIsMax(this) ->
                    say(getString(R.string.fmd_browser_is_default))
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    RoleHelper.available(this, "android.app.role.BROWSER") ->
                    requestRole("android.app.role.BROWSER", 601)
                else -> browserSettingsFallback()
            }
        }
        roleBtn(R.string.fmd_role_home,
            { startActivity(Intent(this, HomeLauncherActivity::class.java)) }
        ) { HomeSetup.request(this) }
        // Open/default separation: the "Open" button runs our Assistant entry
        // (launch); the request button drives the system default prompt.
        roleBtn(R.string.fmd_role_assistant,
            { startActivity(Intent(this, AssistEntryActivity::class.java)) }
        ) {
            // Role requests are used only from API 29 (Q). On older releases the button opens
            // settings for ASSISTANT instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestRole("android.app.role.ASSISTANT", 602)
            } else RoleHelper.openSettingsFallback(this, "ASSISTANT")
        }
        // Notes: the notes role is only requested on API 34 and up; below that a
        // toast explains it instead of a no-op.
        roleBtn(R.string.fmd_role_notes,
            { startActivity(Intent(this, NotesActivity::class.java)) }
        ) {
            // Literal 34 is the API level used here for the notes role. Below it the button shows
            // a toast and never requests the role.
            if (Build.VERSION.SDK_INT >= 34) requestRole("android.app.role.NOTES", 603)
            else Toast.makeText(this, R.string.fmd_role_notes_no_role, Toast.LENGTH_LONG).show()
        }
        // Comms defaults — each appears only when it qualifies on this device.
        RoleHooks.COMMS.forEach { hook ->
            if (RoleHooks.qualified(this, hook)) {
                // A hook without an open intent gets only its request button, with no "Open"
                // button.
                val open = RoleHooks.openIntent(this, hook)
                roleBtn(hook.label,
                    if (open != null) { { startActivity(open) } } else null
                ) { requestRole(hook.role, hook.reqCode) }
            }
        }
        // Contacts: there is no role to request. This toggles the contacts
        // filters and speaks the resulting state; the "Open" button launches
        // our Contacts screen.
        roleBtn(R.string.fmd_role_contacts,
            { startActivity(Intent(this, ContactsActivity::class.java)) }
        ) {
            // The new state is computed from the stored value rather than from UI state. This
            // keeps the toggle consistent with the row that refreshStatus then draws from the same
            // value.
            val next = !RoleHelper.contactsFiltersOn(this)
            RoleHelper.setContactsFilters(this, next)
            say(getString(R.string.fmd_role_contacts_no_role) + " " +
                getString(if (next) R.string.fmd_contacts_filters_on else R.string.fmd_contacts_filters_off))
            refreshStatus()
        }
        roleBtn(R.string.fmd_role_wallet,
            { startActivity(Intent(this, WalletActivity::class.java)) }
        ) {
            // Wallet has no role request here. The toast explains that, and the button then opens
            // the wallet screen itself, the same as "Open".
            Toast.makeText(this, R.string.fmd_role_wallet_honest, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, WalletActivity::class.java))
        }
        // Scheduled tasks screen.
        box.addView(Button(this).apply {
            text = getString(R.string.fmd_sched_title)
            contentDescription = text
            setOnClickListener(RoleClickListener(this@DefaultsActivity, 0))
        })

        // Human-readable options (string resources — localization-ready).
        box.addView(TextView(this).apply {
            text = getString(R.string.fmd_defaults_opts)
            setPadding(0, 32, 0, 8)
            contentDescription = text
        })
        box.addView(Button(this).apply {
            text = getString(if (CallPrefs.announceOn(this@DefaultsActivity))
                R.string.fmd_call_announce_on else R.string.fmd_call_announce_off)
            contentDescription = text
            setOnClickListener(DefaultsClickListener(this@DefaultsActivity, this, 0))
        })
        box.addView(Button(this).apply {
            text = getString(if (CallPrefs.readSmsOn(this@DefaultsActivity))
                R.string.fmd_sms_read_on else R.string.fmd_sms_read_off)
            contentDescription = text
            setOnClickListener(DefaultsClickListener(this@DefaultsActivity, this, 1))
        })
        scroll.addView(box)
        setContentView(scroll)
        // The initial fill happens here, after statusBox exists. onResume calls refreshStatus
        // again right after.
        refreshStatus()
    }

    /**
     * The request codes 601, 602 and 603 identify the result in onActivityResult. Only 601 is
     * handled there.
     */
    private fun requestRole(role: String, code: Int) {
        RoleHelper.request(this, role, code)
    }

    override fun onResume() {
        super.onResume()
        // A role may be changed in system settings while this screen is in the background.
        // Re-reading it on resume keeps the rows current.
        refreshStatus()
    }

    private fun refreshStatus() {
        // The rows are rebuilt from scratch on every call, so repeated calls from onCreate,
        // onResume and onActivityResult never stack duplicate rows.
        statusBox.removeAllViews()
        fun row(label: Int, held: Boolean) {
            statusBox.addView(TextView(this).apply {
                text = getString(label) + ": " +
                    getString(if (held) R.string.fmd_role_held else R.string.fmd_role_not_held)
                contentDescription = text
                setPadding(0, 8, 0, 8)
            })
        }
        // Browser ownership = holding the role AND being the real default handler.
        row(R.string.fmd_role_browser, RoleHelper.browserHeld(this) &&
            RoleHelper.realDefaultBrowserIsMax(this))
        // Fact line: which app is the real default browser right now.
        statusBox.addView(TextView(this).apply {
            text = getString(R.string.fmd_browser_current_default, RoleHelper.realDefaultBrowserLabel(this@DefaultsActivity))
            contentDescription = text
            setPadding(0, 8, 0, 8)
        })
        row(R.string.fmd_role_home, RoleHelper.homeHeld(this))
        row(R.string.fmd_role_assistant, RoleHelper.assistantHeld(this))
        row(R.string.fmd_role_notes, RoleHelper.notesHeld(this))
        // Comms defaults: rows only for the roles that qualify on this device.
        RoleHooks.COMMS.forEach { hook ->
            if (RoleHooks.qualified(this, hook)) {
                row(hook.label, RoleHooks.held(this, hook))
            }
        }
        // Contacts row = the filter toggle state.
        row(R.string.fmd_role_contacts, RoleHelper.contactsFiltersOn(this))
    }

    /** Speaks the given text through the window's decor view. */
    private fun say(text: String) { SayOnce.say(window.decorView, text) }

    /** Routes to where the default-app picker lives: prefer the manage-default-apps
     *  surface, else the broad Settings overview. */
    private fun browserSettingsFallback() {
        say(getString(R.string.fmd_browser_default_hint))
        // Each action is tried in order and the first one that starts wins. If neither can be
        // started, the spoken hint is the only feedback and nothing opens.
        for (action in listOf(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, Settings.ACTION_SETTINGS)) {
            try {
                startActivity(Intent(action))
                return
            } catch (_: Exception) { /* try next */ }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An accepted browser role request does not guarantee that this app
        // really handles web links; verify the effective default and, if it is
        // not ours, say so and open the system settings.
        if (requestCode == 601 && !RoleHelper.realDefaultBrowserIsMax(this)) {
            browserSettingsFallback()
        }
        // Same check for HOME: if the app did not become the home app, say so
        // and open the picker.
        if (requestCode == 609 && !HomeSetup.isMaxHome(this)) {
            say(getString(R.string.fmd_home_setup_hint))
            HomeSetup.openPicker(this)
        }
        // This runs after every result, including codes this class does not check, so the rows
        // reflect whatever the system prompt changed.
        refreshStatus()
    }

    companion object {
        @JvmStatic fun openScheduledTasks(a: DefaultsActivity, view: View) {
            a.startActivity(Intent(a, ScheduledTasksActivity::class.java))
        }

        @JvmStatic fun toggleAnnounce(a: DefaultsActivity, button: Button, view: View) {
            // The label is re-read from CallPrefs after writing rather than derived from the
            // flipped value. The button therefore shows what was actually stored.
            CallPrefs.setAnnounce(a, !CallPrefs.announceOn(a))
            button.text = a.getString(
                if (CallPrefs.announceOn(a)) R.string.fmd_call_announce_on
                else R.string.fmd_call_announce_off)
            button.contentDescription = button.text
        }

        @JvmStatic fun toggleReadSms(a: DefaultsActivity, button: Button, view: View) {
            // This is the same pattern as the announce toggle: flip the stored value, then
            // re-read it for the label and the accessibility description.
            CallPrefs.setReadSms(a, !CallPrefs.readSmsOn(a))
            button.text = a.getString(
                if (CallPrefs.readSmsOn(a)) R.string.fmd_sms_read_on
                else R.string.fmd_sms_read_off)
            button.contentDescription = button.text
        }
    }
}
