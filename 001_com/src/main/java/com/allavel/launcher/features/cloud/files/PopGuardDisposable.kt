/*
 * Effect cleanup that clears the navigator's pop guard when the owning effect is disposed.
 */
package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.DisposableEffectResult

import com.allavel.launcher.ui.shell.FeatureContext

class PopGuardDisposable(private val context: FeatureContext) : DisposableEffectResult {
    override fun dispose() {
        context.navigator.popGuard = null
    }
}
