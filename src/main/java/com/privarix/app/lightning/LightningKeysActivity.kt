/*
 * Gates a screen of stored API keys behind device authentication and keeps each key masked until
 * the user reveals it. The auth function picks a prompt by API level. Success arrives either
 * through the BiometricPrompt callback in prompt or, below Q, through the legacyAuth activity
 * result, which onLegacyAuthResult turns into unlock or a failure status. The unlock function
 * fills keys and sets unlocked, and Screen and KeyCard read these Compose state fields, so
 * changing them redraws the UI. The lock function empties that state and cancels a pending prompt
 * whenever the activity stops or is destroyed, while copies are marked sensitive and a shared
 * main-thread handler schedules the clear runnable CLEAR_MS after the latest copy.
 */
package com.privarix.app.lightning

import android.annotation.TargetApi
import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.ai.AiSettings
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.theme.PrivaRixTheme

/**
 * Afișează cheile salvate doar după autentificarea reușită (biometrie sau credențialele
 * dispozitivului). Cheile sunt mascate implicit, iar copierea lor golește clipboardul după CLEAR_MS.
 */
class LightningKeysActivity : ComponentActivity() {
    /**
     * Signal of the BiometricPrompt in progress, kept so lock can cancel it; null when no prompt
     * is pending or after lock.
     */
    private var cancel: CancellationSignal? = null

    // starea UI observată de compoziție
    private var unlocked by mutableStateOf(false)
    /**
     * Message shown in a polite live region; null hides it, and each auth attempt resets it first.
     */
    private var status by mutableStateOf<String?>(null)
    /**
     * Ids of cards whose value is currently unmasked; the toggle adds an id only when it is
     * absent, so each id appears at most once.
     */
    private val shown = mutableStateListOf<String>()
    /**
     * One entry per card as (id, label, value); a null value renders the none text. Empty whenever
     * the screen is locked.
     */
    private var keys by mutableStateOf<List<Triple<String, String, String?>>>(emptyList())

    // Sub API 29: ecranul de confirmare a credențialelor dispozitivului; orice rezultat
    // diferit de RESULT_OK contează ca eșec.
    private val legacyAuth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        LightningKeysSink(this).onActivityResult(r)
    }

    /** Card pentru o cheie: mascată implicit, cu butoane de afișare și copiere. */
    @Composable
    private fun KeyCard(id: String, label: String, value: String?) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(label, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                if (value == null) {
                    Text(stringResource(R.string.lt_mykeys_none))
                } else {
                    // Visibility follows shown, so when lock clears shown, every card is masked
                    // again at once.
                    val visible = id in shown
                    // Example: a 12-character value ending in 3456 gives tail 3456 and the text of
                    // twelve bullets plus a space and 3456. The bullet count is always 12, so only
                    // the description states the real length. A value shorter than 4 characters
                    // becomes the whole tail.
                    val tail = value.takeLast(4)
                    val masked = stringResource(R.string.lt_mykeys_masked, value.length, tail)
                    Text(
                        if (visible) value else "•".repeat(12) + " " + tail,
                        Modifier.semantics {
                            // caracterele separate când cheia e afișată, rezumatul mascat altfel
                            contentDescription = if (visible) value.toCharArray().joinToString(" ") else masked
                        },
                        fontFamily = FontFamily.Monospace,
                    )
                    // The lambda captures visible from the current composition, which is rebuilt
                    // whenever shown changes.
                    OutlinedButton(onClick = { if (visible) shown.remove(id) else shown.add(id) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(if (visible) R.string.lt_mykeys_hide else R.string.lt_mykeys_show, label))
                    }
                    // Copies the full value even while the card is masked.
                    OutlinedButton(onClick = { copy(label, value) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.lt_mykeys_copy, label))
                    }
                }
            }
        }
    }

    @Composable
    private fun Screen() {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.lt_mykeys_title),
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineSmall,
            )
            Hint(stringResource(R.string.lt_mykeys_hint))
            // The live region makes screen readers announce each new status, such as unlocked or
            // failed.
            status?.let {
                Text(
                    it,
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // While locked, the only action is restarting auth, and keys holds no data.
            if (!unlocked) {
                Button(onClick = ::auth, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.lt_mykeys_title)) }
            } else {
                keys.forEach { s -> KeyCard(s.first, s.second, s.third) }
                // Sets status after lock because lock itself leaves status untouched.
                OutlinedButton(onClick = {
                    lock()
                    status = getString(R.string.lt_mykeys_locked)
                }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.lt_mykeys_locked)) }
            }
            TextButton(onClick = { finish() }) { Text(stringResource(R.string.lt_mykeys_title)) }
        }
    }

    /**
     * Chooses the authentication path by API level. Each path first requires a secure lock screen;
     * without one it reports lt_mykeys_no_lock and returns without prompting.
     */
    private fun auth() {
        status = null
        val reason = getString(R.string.lt_mykeys_reason)
        // On R (API 30) and later, strong biometrics and device credential are combined, so a
        // device with only a PIN still passes canAuthenticate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // R+: biometrie puternică sau credențialele dispozitivului
            val bm = getSystemService(BiometricManager::class.java)
            val can = bm != null && bm.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            ) == BiometricManager.BIOMETRIC_SUCCESS
            if (!can) {
                status = getString(R.string.lt_mykeys_no_lock)
                return
            }
            val prompt = BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.lt_mykeys_title))
                .setSubtitle(reason)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build()
            prompt(prompt)
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Q: BiometricPrompt cu credențialele dispozitivului permise
            val km = getSystemService(KeyguardManager::class.java)
            // On Q the check goes through KeyguardManager because canAuthenticate with
            // authenticator flags needs API 30.
            if (km == null || !km.isDeviceSecure) {
                status = getString(R.string.lt_mykeys_no_lock)
                return
            }
            val prompt = BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.lt_mykeys_title))
                .setSubtitle(reason)
                .setDeviceCredentialAllowed(true)
                .build()
            prompt(prompt)
        } else {
            // Sub Q: ecranul de confirmare a credențialelor, doar dacă dispozitivul are blocare
            val km = getSystemService(KeyguardManager::class.java)
            // createConfirmDeviceCredentialIntent can also return null itself; both cases fall
            // through to the no_lock message.
            val intent = if (km != null && km.isDeviceSecure) {
                km.createConfirmDeviceCredentialIntent(getString(R.string.lt_mykeys_title), reason)
            } else null
            if (intent == null) {
                status = getString(R.string.lt_mykeys_no_lock)
                return
            }
            // The result arrives in the legacyAuth callback, not here.
            legacyAuth.launch(intent)
        }
    }

    private fun copy(label: String, v: String) {
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        val clip = ClipData.newPlainText(CLIP_LABEL, v)
        // EXTRA_IS_SENSITIVE asks Android 13 and later to hide the copied text in clipboard
        // previews.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        cm.setPrimaryClip(clip)
        status = getString(R.string.lt_mykeys_copied, label)
        // The application context rather than the activity is stored for the delayed wipe, so the
        // pending wipe does not hold the activity after it is destroyed.
        scheduleClear(applicationContext)
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private fun prompt(p: BiometricPrompt) {
        // A fresh signal is created for each attempt, and storing it in cancel lets lock abort a
        // prompt still showing when the activity stops.
        val signal = CancellationSignal()
        cancel = signal
        // mainExecutor delivers callbacks on the main thread, so they may write Compose state
        // directly. Only success and terminal errors are handled. A single rejected biometric
        // attempt goes to onAuthenticationFailed, which is not overridden, so status stays
        // unchanged until an error ends the prompt.
        p.authenticate(signal, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = unlock()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                status = getString(R.string.lt_mykeys_failed)
            }
        })
    }

    /** Construiește lista de chei după autentificarea reușită. */
    private fun unlock() {
        val s = LightningSettings(this)
        AiSettings(this).hasKey
        // Maps each feature to the label used in override card titles; getValue throws if a
        // provider lists a feature missing from this map.
        val feats = mapOf(
            KeyShare.Feature.CHAT to R.string.lt_feat_chat,
            KeyShare.Feature.ASSISTANT to R.string.lt_feat_assistant,
            KeyShare.Feature.TTS to R.string.lt_feat_tts,
            KeyShare.Feature.STT to R.string.lt_feat_stt,
        )
        // For each provider, the shared key card is always added, even with a null value. It is
        // followed by one card per feature override that has a stored slot, then the backup slot
        // if one is stored. REMOVED slots follow after all providers. Example: a provider with id
        // x and feature y yields card ids x, x_y and x_bk.
        val cards = buildList<Triple<String, String, String?>> {
            for (p in KeyShare.KeyProvider.entries) {
                add(Triple(p.id, p.brand, s.shared(p)))
                for (f in p.features) {
                    // A missing override slot skips only that feature, via continue.
                    val v = s.slots[KeyShare.overrideSlot(p, f)] ?: continue
                    add(
                        Triple(
                            "${p.id}_${f.id}",
                            getString(R.string.lt_mykeys_override, p.brand, getString(feats.getValue(f))),
                            v,
                        )
                    )
                }
                s.slots[KeyShare.backupSlot(p)]?.let {
                    add(Triple("${p.id}_bk", getString(R.string.lt_mykeys_backup, p.brand), it))
                }
            }
            // Entries of REMOVED are (slot, brand) pairs; each one with a stored value is shown
            // with the backup label and the id old_ plus the slot.
            KeyShare.REMOVED.forEach { (slot, brand) ->
                s.slots[slot]?.let {
                    add(Triple("old_$slot", getString(R.string.lt_mykeys_backup, brand), it))
                }
            }
        }
        keys = cards
        unlocked = true
        status = getString(R.string.lt_mykeys_unlocked)
    }

    /** Anulează autentificarea în curs și ascunde toate cheile. */
    private fun lock() {
        // Cancelling does nothing when no prompt is pending, and clearing cancel keeps a later
        // lock from reusing the old signal.
        cancel?.cancel()
        cancel = null
        unlocked = false
        // Clearing shown masks all cards again for the next unlock.
        shown.clear()
        keys = emptyList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContent {
            PrivaRixTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Screen() }
            }
        }
        // The prompt opens automatically only on first creation. After recreation none of the
        // state fields is restored, so the screen starts locked and waits for the button.
        if (savedInstanceState == null) auth()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen always hides the keys, and returning needs a new authentication.
        lock()
    }

    override fun onDestroy() {
        // Cancels any pending prompt before the activity is torn down.
        lock()
        super.onDestroy()
    }

    companion object {
        const val CLEAR_MS = 60_000L
        private const val CLIP_LABEL = "fmd-key"
        /**
         * Set by scheduleClear; volatile, so a read on another thread sees the latest context.
         */
        @Volatile private var appCtx: Context? = null
        /**
         * A main-looper handler shared by all instances, so a pending wipe outlives the activity
         * that scheduled it.
         */
        private val main = Handler(Looper.getMainLooper())
        private val clear = LightningCleanupRunnable(0)

        @JvmStatic
        fun onLegacyAuthResult(a: LightningKeysActivity, r: ActivityResult) {
            // Writes the activity's private state directly, which the companion object is allowed
            // to do.
            if (r.resultCode == Activity.RESULT_OK) a.unlock() else a.status = a.getString(R.string.lt_mykeys_failed)
        }

        @JvmStatic
        fun clearClipboard() {
            // Returns without clearing if no copy has set appCtx in this process.
            val ctx = appCtx ?: return
            clearNow(ctx)
        }

        // Golește clipboardul doar dacă încă poartă eticheta noastră sau eticheta nu se poate citi.
        private fun clearNow(context: Context) {
            val cm = context.getSystemService(ClipboardManager::class.java) ?: return
            var ours: String? = null
            try {
                ours = cm.primaryClipDescription?.label?.toString()
            } catch (e: Exception) {
            }
            try {
                // Example: if the user copies other text during the 60-second window, its label
                // differs and that text survives the wipe.
                if (ours == null || ours == CLIP_LABEL) {
                    // clearPrimaryClip exists only from P (API 28); older versions overwrite the
                    // clipboard with an empty clip instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
                    else cm.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            } catch (e: Exception) {
            }
        }

        private fun scheduleClear(context: Context) {
            appCtx = context
            // Removing the pending callback first makes each copy restart the full CLEAR_MS
            // window: copies at 0 s and 40 s leave one pending run at 100 s.
            main.removeCallbacks(clear)
            main.postDelayed(clear, CLEAR_MS)
        }
    }
}
