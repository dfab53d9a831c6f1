package com.allavel.launcher.features.controller

import androidx.compose.runtime.DisposableEffectResult

private class GamepadStopDisposable(private val gamepads: Gamepads) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, stopping the gamepads it started.
     */
    override fun dispose() {
        gamepads.stop()
    }
}
