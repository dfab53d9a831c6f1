package com.allavel.launcher.features.controller

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Restores the verbose flag that was set before the controller test, but only
 * while a test is still running.
 */
private class VerboseRestoreDisposable(
    private val gamepads: Gamepads,
    private val before: Boolean,
    private val testing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Skipped once testing is false, so disposal after the test has ended leaves the verbose
        // flag untouched.
        if (testing.value) gamepads.setVerbose(before)
    }
}
