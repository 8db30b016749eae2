/*
 * Backs a settings screen with a voice toggle and controls for a Shizuku-based key source.
 * voiceEnabled is a shared StateFlow that the screen observes. ShizukuUi is a plain snapshot of
 * ShizukuKeySource state plus the saved key source mode, so the screen must call shizukuUi() again
 * to see changes. Changing the mode saves it, resets the key detectors, then runs applyShizuku,
 * which may start GestureForegroundService before refreshing Shizuku.
 */
package com.privarix.app.edition

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.data.repository.KeySourcePrefs
import com.privarix.app.data.repository.SettingsRepository
import com.privarix.app.input.KeyInputHub
import com.privarix.app.service.FingerprintPromptActivity
import com.privarix.app.service.GestureForegroundService
import com.privarix.app.shizuku.ShizukuKeySource
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * MAX settings viewmodel: voice toggle, Shizuku key source status,
 * manual recovery and key source mode selection.
 */
class MaxSettingsViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = SettingsRepository(app)
    /**
     * WhileSubscribed(5_000) keeps the upstream flow alive for five seconds after the last
     * collector leaves, so a quick screen rebuild does not restart it; the value is false until
     * the repository emits.
     */
    val voiceEnabled = settings.voiceEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    private val keySourcePrefs = KeySourcePrefs(app)

    /**
     * lastError is a function of Context, so the caller turns it into text using its own
     * resources.
     */
    data class ShizukuUi(
        val installed: Boolean,
        val running: Boolean,
        val granted: Boolean,
        val reading: Boolean,
        val delivering: Boolean,
        val lastError: ((Context) -> String)?,
        val lastLine: String,
        val mode: KeySourceMode,
    )

    /**
     * Reads the current state at call time and does not update by itself afterwards.
     */
    fun shizukuUi(): ShizukuUi {
        val ctx = getApplication<Application>()
        return ShizukuUi(
            installed = ShizukuKeySource.isInstalled(ctx),
            running = ShizukuKeySource.isRunning(),
            granted = ShizukuKeySource.isGranted(),
            reading = ShizukuKeySource.isReading(),
            delivering = ShizukuKeySource.isDeliveringKeys(),
            lastError = ShizukuKeySource.lastError,
            lastLine = ShizukuKeySource.lastLine,
            mode = keySourcePrefs.mode,
        )
    }

    /**
     * One-shot Shizuku (re)application: makes sure the service runs when
     * Shizuku is wanted, then refreshes the Shizuku state.
     */
    fun applyShizuku() {
        val ctx = getApplication<Application>()
        if (ShizukuKeySource.wantsToRun(ctx)) {
            GestureForegroundService.ensureRunning(ctx)
        }
        ShizukuKeySource.refresh()
    }

    fun openFingerprintPrompt() {
        val ctx = getApplication<Application>()
        // The Application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
        // start an activity from it.
        ctx.startActivity(
            Intent(ctx, FingerprintPromptActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun openShizukuApp(): Boolean {
        val ctx = getApplication<Application>()
        val pm = ctx.packageManager
        val pkg = "moe.shizuku.privileged.api"
        // getLaunchIntentForPackage returns null when the Shizuku app is not installed, so the
        // code falls back to a VIEW intent for its store page.
        val launch = pm.getLaunchIntentForPackage(pkg) ?: Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$pkg")
        )
        // Returns false instead of throwing when no activity can handle the intent, so the caller
        // can show its own message.
        return try {
            ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Trigger the system's Shizuku permission dialog. Returns the outcome
     * text reported by the key source.
     */
    fun requestShizukuPermission(): String {
        val ctx = getApplication<Application>()
        val result = ShizukuKeySource.requestPermission(ctx)
        // Nudge the service up so reading can start right away.
        GestureForegroundService.ensureRunning(ctx)
        return result
    }

    fun setKeySourceMode(mode: KeySourceMode) {
        keySourcePrefs.mode = mode
        // Drop detector state left over from the previous mode.
        KeyInputHub.resetDetectors()
        // The new mode is stored and the detectors are reset before applyShizuku decides whether
        // the service should run.
        applyShizuku()
    }

    fun setVoiceEnabled(enabled: Boolean) {
        // The write runs in viewModelScope, so it is cancelled if the ViewModel is cleared;
        // voiceEnabled changes only once the repository emits.
        viewModelScope.launch { settings.setVoiceEnabled(enabled) }
    }
}
