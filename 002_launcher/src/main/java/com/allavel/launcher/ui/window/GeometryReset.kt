package com.allavel.launcher.ui.window

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the chrome's caption geometry when disposed.
 */
internal class GeometryReset(private val chrome: WindowChrome) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so no caption geometry outlives it.
     */
    override fun dispose() = chrome.setGeometry(CaptionGeometry.NONE)
}
