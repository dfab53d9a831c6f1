package com.allavel.launcher.features.shortcuts

import androidx.compose.runtime.DisposableEffectResult

/**
 * Removes the refresh registration for this token when the effect leaves composition.
 */
private class RefreshDisposable(
    private val token: Any,
    private val bus: KeyboardShortcuts,
) : DisposableEffectResult {
    override fun dispose() {
        bus.unregisterRefresh(token)
    }
}
