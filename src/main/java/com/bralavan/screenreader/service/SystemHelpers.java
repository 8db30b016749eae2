/*
 * Static wrappers around single platform calls: a biometric prompt builder, a no-op, marking a
 * TextView as an accessibility heading, and turning off ringtone looping. Each wrapped platform
 * call needs API level 28 or newer, so callers must check the level first.
 */
package com.bralavan.screenreader.service;

/**
 * Abstract with only static members, so it cannot be instantiated directly.
 */
public abstract class SystemHelpers {
    public static android.hardware.biometrics.BiometricPrompt.Builder newBiometricBuilder(android.content.Context context) {
        return new android.hardware.biometrics.BiometricPrompt.Builder(context);
    }

    public static void noop() {}

    public static void markHeading(android.widget.TextView view) {
        view.setAccessibilityHeading(true);
    }

    public static void disableLooping(android.media.Ringtone ringtone) {
        ringtone.setLooping(false);
    }
}
