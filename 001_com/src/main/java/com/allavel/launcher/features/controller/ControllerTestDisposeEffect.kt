/*
 * On disposal, puts the gamepads' verbose flag back to its earlier value, but only while testing
 * is still true.
 */
package com.allavel.launcher.features.controller

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ControllerTestDisposeEffect(
    private val gamepads: Gamepads,
    private val before: Boolean,
    private val testing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (testing.value) gamepads.verbose = before
    }
}
