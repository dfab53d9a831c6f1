package com.allavel.launcher.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import com.allavel.launcher.core.AppServices

/**
 * Removes the "open" deep-link handler when the effect leaves composition.
 */
class DeepLinkUnregister(private val services: AppServices) : DisposableEffectResult {
    override fun dispose() {
        services.deepLinks.unregister("open")
    }
}
