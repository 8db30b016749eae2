package com.privarix.app.edition

// Refreshes the Shizuku card state once a second until cancelled.
internal suspend fun pollShizukuState(
    vm: MaxSettingsViewModel,
    shizukuDelegate: androidx.compose.runtime.MutableState<MaxSettingsViewModel.ShizukuUi>,
) {
    // Runs until the calling coroutine is cancelled, so it must be launched from a scope that ends
    // with the screen.
    while (true) {
        shizukuDelegate.value = vm.shizukuUi()
        // One refresh per second, so a state change made outside the app shows up within about a
        // second.
        kotlinx.coroutines.delay(1000)
    }
}
