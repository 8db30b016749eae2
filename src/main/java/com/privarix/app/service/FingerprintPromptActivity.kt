/*
 * Shows a system fingerprint prompt and, when a finger is recognised, dispatches the
 * FINGERPRINT_PROMPT rules before closing. onCreate uses BiometricPrompt on Android P and later
 * and FingerprintManager below that. Both paths store their CancellationSignal in cancel, so
 * onDestroy can stop a scan that is still running. Success, errors, cancels and missing hardware
 * all end in finish(). On success, a toast appears only when none of the cached rules' actions
 * speak.
 */
package com.privarix.app.service

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.widget.Toast
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.L10n
import com.privarix.app.util.RuleDispatcher
import com.privarix.app.util.SpeechOverlap

/**
 * `FINGERPRINT_PROMPT` hosted as a real app Activity so the OS shows a
 * system fingerprint UI; a recognised finger dispatches the trigger's rules.
 */
public class FingerprintPromptActivity : Activity() {

    /**
     * Holds the signal of the scan in progress. It stays null until a scan actually starts, and
     * onDestroy resets it to null.
     */
    private var cancel: CancellationSignal? = null

    public override fun attachBaseContext(newBase: Context) {
        // Resources read through getString below come from the context returned by L10n.wrap.
        super.attachBaseContext(L10n.wrap(newBase))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BiometricPrompt exists from API 28. Older devices take the deprecated FingerprintManager
        // path, which has no system dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            startFrameworkPrompt()
        } else {
            startLegacyFingerprint()
        }
    }

    public override fun onDestroy() {
        cancel?.cancel()
        cancel = null
        super.onDestroy()
    }

    @SuppressLint("NewApi")
    private fun startFrameworkPrompt() {
        // canAuthenticate with an authenticator argument needs API 30. On P and Q this check is
        // skipped, and problems surface later through onAuthenticationError instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val m = getSystemService(BiometricManager::class.java)
            // A missing BiometricManager is treated as BIOMETRIC_ERROR_NO_HARDWARE, so the
            // no-hardware message is shown.
            val status = m?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                ?: BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
            if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                Toast.makeText(this, strongUnavailable(status), Toast.LENGTH_LONG).show()
                finish(); return
            }
        }

        val builder = BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.fingerprint_prompt_title))
            .setSubtitle(getString(R.string.fingerprint_prompt_subtitle))
            .setDescription(getString(R.string.fingerprint_prompt_description))
            .setNegativeButton(
                getString(R.string.cancel), mainExecutor
                /* listener */
            ) { _, _ -> finish() }
        // Limiting the prompt to strong biometrics, or disallowing device credentials on Q, keeps
        // a PIN or pattern from satisfying the prompt and dispatching the rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            builder.setDeviceCredentialAllowed(false)
        }
        val prompt = builder.build()
        val cs = CancellationSignal().also { cancel = it }
        prompt.authenticate(cs, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                // Cancels by the user or the system close the activity silently. Any other error
                // shows the platform text, or the generic message when that text is null.
                if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                    Toast.makeText(this@FingerprintPromptActivity,
                        errString ?: getString(R.string.fingerprint_unavailable_generic),
                        Toast.LENGTH_LONG).show()
                }
                finish()
            }
        })
    }

    @Suppress("DEPRECATION")
    private fun startLegacyFingerprint() {
        // The safe cast yields null rather than throwing, and null is then handled like absent
        // hardware.
        val fm = getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
        if (fm == null || !fm.isHardwareDetected) {
            Toast.makeText(this, getString(R.string.fingerprint_no_hardware),
                Toast.LENGTH_LONG).show()
            finish(); return
        }
        if (!fm.hasEnrolledFingerprints()) {
            Toast.makeText(this, getString(R.string.fingerprint_none_enrolled),
                Toast.LENGTH_LONG).show()
            finish(); return
        }
        // cancel is set only after both checks pass, so the early exits leave nothing for
        // onDestroy to cancel.
        val cs = CancellationSignal().also { cancel = it }
        // FingerprintManager draws no UI, so this toast is the only cue to touch the sensor.
        Toast.makeText(this, getString(R.string.fingerprint_legacy_touch),
            Toast.LENGTH_LONG).show()
        // No crypto object is bound and the flags are 0; only recognition of an enrolled finger
        // matters here.
        fm.authenticate(null, cs, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(
                result: FingerprintManager.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED &&
                    errorCode != FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                    Toast.makeText(this@FingerprintPromptActivity,
                        errString ?: getString(R.string.fingerprint_unavailable_generic),
                        Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }, null)
    }

    private fun onSuccess() {
        // The rules are dispatched first. The same trigger's cached rules are then scanned only to
        // decide whether a success toast is needed.
        RuleDispatcher.dispatch(this, GestureType.FINGERPRINT_PROMPT)
        var announced = false
        try {
            val fmd = application as PrivaRixApp
            val repo = fmd.ruleRepository
            // A null cache counts as no rules, so the toast shows. For example, if the second of
            // three rules has a speaking action, the loop stops there and no toast appears.
            val rules = RuleDispatcher.cachedRules("FINGERPRINT_PROMPT") ?: emptyList()
            for (r in rules) {
                val acts = repo.parseActions(r)
                if (SpeechOverlap.speaks(acts.map { it.type })) {
                    announced = true
                    break
                }
            }
        } catch (e: Exception) {
            // Fall back to the toast below.
        }
        if (!announced) {
            Toast.makeText(this, getString(R.string.fingerprint_success),
                Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    /**
     * Maps a canAuthenticate status to a message. Any code other than the three listed gets the
     * generic text.
     */
    private fun strongUnavailable(status: Int): String = when (status) {
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
            getString(R.string.fingerprint_none_enrolled)
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
            getString(R.string.fingerprint_no_hardware)
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
            getString(R.string.fingerprint_hw_unavailable)
        else -> getString(R.string.fingerprint_unavailable_generic)
    }
}
