package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.DisposableEffectResult
import com.allavel.launcher.core.AppServices

private class SharedInstancesShellDisposer(private val services: AppServices) : DisposableEffectResult {
    override fun dispose() {
        // Removes the "instance" deep-link handler when the effect is disposed.
        services.deepLinks.unregister("instance")
    }
}
