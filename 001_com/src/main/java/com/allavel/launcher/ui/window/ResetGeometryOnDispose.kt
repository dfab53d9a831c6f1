package com.allavel.launcher.ui.window

import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] qui remet la géométrie du caption à [CaptionGeometry.NONE] au
 * démontage de la barre de titre.
 */
internal class ResetGeometryOnDispose(private val chrome: WindowChrome) : DisposableEffectResult {
    /**
     * Clears caption geometry so none from the removed title bar stays in place.
     */
    override fun dispose() { chrome.geometry = CaptionGeometry.NONE }
}
