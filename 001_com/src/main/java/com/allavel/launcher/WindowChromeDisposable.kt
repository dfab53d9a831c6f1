/*
 * Clears the shared chrome reference when its disposable effect ends.
 */
package com.allavel.launcher

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.allavel.launcher.ui.window.AwtWindowChrome

class WindowChromeDisposable(
    private val chrome: AwtWindowChrome,
    private val chromeRef: androidx.compose.runtime.MutableState<AwtWindowChrome?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps a newer chrome, set by a later effect, from being cleared.
        if (chromeRef.value === chrome) chromeRef.value = null
    }
}
