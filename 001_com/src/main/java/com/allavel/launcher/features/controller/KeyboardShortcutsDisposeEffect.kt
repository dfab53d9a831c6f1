/*
 * Clears the keyboard-shortcut suspension on disposal, whatever its value was before.
 */
package com.allavel.launcher.features.controller

import androidx.compose.runtime.DisposableEffectResult
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.shortcuts.keyboardShortcuts

class KeyboardShortcutsDisposeEffect(
    private val services: AppServices,
) : DisposableEffectResult {
    /**
     * A repeated disposal only writes false again.
     */
    override fun dispose() {
        // Re-enable keyboard shortcuts once the screen leaves composition.
        services.keyboardShortcuts.suspended = false
    }
}
