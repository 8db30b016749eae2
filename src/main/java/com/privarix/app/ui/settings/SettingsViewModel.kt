/*
 * Gives the settings UI one place to reach timing and instant-trigger prefs, accessibility status
 * and language, each call passing the Application context on to AccessibilityUtils or L10n.
 */
package com.privarix.app.ui.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.util.AccessibilityUtils
import com.privarix.app.util.L10n

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    internal val volumeTiming = VolumeTimingPrefs(application)
    val instantPrefs = InstantTriggerPrefs(application)

    fun volumeStatusAr(): String = AccessibilityUtils.volumeStatusAr(getApplication())

    /**
     * This is a getter rather than a stored value, so each read checks the service state again.
     */
    val isServiceEnabled: Boolean
        get() = AccessibilityUtils.isServiceEnabled(getApplication())

    fun openAccessibility() = AccessibilityUtils.openAccessibilitySettings(getApplication())

    fun languageTag(): String = L10n.currentTag(getApplication())

    fun setLanguage(tag: String) = L10n.set(getApplication(), tag)
}
