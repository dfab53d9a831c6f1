package com.allavel.launcher.features.controller

import androidx.compose.runtime.DisposableEffectResult
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.shortcuts.keyboardShortcuts

private class KeyboardSuspendDisposable(
    private val services: AppServices,
) : DisposableEffectResult {
    /**
     * Lifts the shortcut suspension on disposal so keyboard shortcuts respond again outside this
     * screen.
     */
    override fun dispose() {
        services.keyboardShortcuts.setSuspended(false)
    }
}
