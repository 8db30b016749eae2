/*
 * Thin getters and setters over the settings screen's MutableState holders; each write assigns
 * value, which Compose observes, so any composable that read that state recomposes. The holders
 * are created by the caller and passed in, so these functions hold no state of their own.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

// Reads and writes of the settings screen's state holders, shared by the screen and the click and
// slider handlers it passes them to.

internal fun dwellValue(dwellMs: MutableState<Float>): Float = dwellMs.value

/**
 * Slider values are stored unchanged; no clamping or rounding happens here, so any range limits
 * come from the slider itself.
 */
internal fun setDwellValue(dwellMs: MutableState<Float>, v: Float) { dwellMs.value = v }

internal fun cooldownValue(cooldownMs: MutableState<Float>): Float = cooldownMs.value

internal fun setCooldownValue(cooldownMs: MutableState<Float>, v: Float) { cooldownMs.value = v }

internal fun setInstantOn(instantOn: MutableState<Boolean>, v: Boolean) { instantOn.value = v }

internal fun setShowLanguage(showLanguage: MutableState<Boolean>, v: Boolean) { showLanguage.value = v }

internal fun setMixOn(mixOn: MutableState<Boolean>, v: Boolean) { mixOn.value = v }

internal fun setPopup(popup: MutableState<String?>, key: String?) { popup.value = key }

internal fun deviceStatusText(deviceState: MutableState<String>): String = deviceState.value

internal fun dispatchLogText(dispatchLog: MutableState<String>): String = dispatchLog.value

internal fun instantStatusText(instantStatus: MutableState<String>): String = instantStatus.value
