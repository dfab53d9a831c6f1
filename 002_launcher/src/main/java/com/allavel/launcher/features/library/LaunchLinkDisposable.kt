package com.allavel.launcher.features.library

import androidx.compose.runtime.DisposableEffectResult

import com.allavel.launcher.ui.shell.FeatureContext

/** Unregisters the "launch" deep-link target when the effect is disposed. */
internal class LaunchLinkDisposable(private val context: FeatureContext) : DisposableEffectResult {
    /**
     * The fixed key "launch" must match the name used when registering.
     */
    override fun dispose() {
        context.services.deepLinks.unregister("launch")
    }
}
