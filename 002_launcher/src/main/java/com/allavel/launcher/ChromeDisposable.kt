package com.allavel.launcher

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.allavel.launcher.ui.window.AwtWindowChrome

/**
 * Drops this window's chrome handle — but only if it's still this window's, so a newer
 * handle isn't overwritten.
 */
class ChromeDisposable(
    private val windowChrome: AwtWindowChrome,
    private val chrome: MutableState<AwtWindowChrome?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Compared by identity, not equality, so only this exact handle is cleared.
        if (chrome.value === windowChrome) chrome.value = null
    }
}
