package com.allavel.launcher

import androidx.compose.ui.input.key.KeyEvent
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.shortcuts.getKeyboardShortcuts

/** Routes key events to the app's keyboard shortcuts. */
internal class KeyShortcutHandler(private val services: AppServices) : (KeyEvent) -> Boolean {
    /**
     * onKey's result is returned unchanged, so the shortcuts decide whether the event counts as
     * handled.
     */
    override fun invoke(it: KeyEvent) = services.getKeyboardShortcuts().onKey(it)
}
