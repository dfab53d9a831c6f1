/*
 * Stops the gamepads service when the owning effect leaves composition.
 */
package com.allavel.launcher.features.controller

import androidx.compose.runtime.DisposableEffectResult

class GamepadsDisposeEffect(
    private val gamepads: Gamepads,
) : DisposableEffectResult {
    override fun dispose() = gamepads.stop()
}
