package com.allavel.launcher.features.shortcuts

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.allavel.launcher.ui.window.WindowChrome

/**
 * The main window's key handlers (`services.shortcuts`): [preview] for the window's preview
 * phase, [handle] for the bubble phase. F11 without modifiers toggles full screen; every other
 * key goes to the launcher's [KeyboardShortcuts].
 */
class WindowShortcuts(private val keyboard: KeyboardShortcuts) {

    /** Preview phase; true when the event was consumed. */
    fun preview(event: KeyEvent, chrome: WindowChrome?): Boolean =
        if (event.key == Key.F11 && event.type == KeyEventType.KeyDown &&
            !event.isCtrlPressed && !event.isAltPressed && !event.isShiftPressed && !event.isMetaPressed
        ) {
            // Consumed even while no chrome is installed yet and nothing toggles.
            chrome?.toggleFullscreen()
            true
        } else {
            keyboard.onPreviewKey(event)
        }

    /** Bubble phase; true when a shortcut fired. */
    fun handle(event: KeyEvent): Boolean = keyboard.onKey(event)
}
