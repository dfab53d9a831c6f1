/*
 * Disposable effect result that tells the share controller it is no longer visible once disposed.
 */
package com.allavel.launcher.features.hosting.share

import androidx.compose.runtime.DisposableEffectResult

internal class ShareServerDisposeEffect(private val controller: ShareController) : DisposableEffectResult {
    override fun dispose() = controller.setVisible(false)
}
