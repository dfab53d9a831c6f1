package com.allavel.launcher.features.shortcuts

import androidx.compose.runtime.DisposableEffectResult

private class RefreshOnF5Disposable(
    private val shortcuts: KeyboardShortcuts,
    private val token: Any,
) : DisposableEffectResult {
    /**
     * Drops the refresh registration keyed by this token when the effect is disposed.
     */
    override fun dispose() {
        shortcuts.unregisterRefresh(token)
    }
}
