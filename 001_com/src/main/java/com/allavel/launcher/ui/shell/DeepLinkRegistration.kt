package com.allavel.launcher.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import com.allavel.launcher.core.AppServices

/**
 * Returned from a DisposableEffect, so the "open" handler is removed when the effect leaves or
 * restarts.
 */
private class DeepLinkRegistration(private val services: AppServices) : DisposableEffectResult {
    override fun dispose() {
        // retirer l'enregistreur à la sortie
        services.deepLinks.unregister("open")
    }
}
