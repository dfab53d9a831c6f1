package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.shortcuts.keyboardShortcuts
import com.allavel.launcher.ui.window.WindowChrome

// F11 without modifiers toggles fullscreen and is consumed (returns true); every other key goes
// on to the keyboard-shortcut handler.
private class FullscreenKeyHandler(
    private val services: AppServices,
    private val chromeDelegate: MutableState<WindowChrome?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is matched, so the release of F11 falls through to the shortcut handler.
        return if (event.key == Key.F11 &&
            event.type == KeyEventType.KeyDown &&
            !event.isCtrlPressed && !event.isAltPressed &&
            !event.isShiftPressed && !event.isMetaPressed
        ) {
            // The key is consumed even when no chrome is set and nothing toggles.
            chromeDelegate.value?.toggleFullscreen()
            true
        } else {
            services.keyboardShortcuts.onPreviewKey(event)
        }
    }
}
