/*
 * Acts as a key-event callback that runs a skin lookup on the current input text when Enter or
 * numpad Enter goes down, and returns whether it consumed the event.
 */
package com.allavel.launcher.features.skins

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Triggers a skin lookup when Enter is pressed in the search box. */
internal class EnterKeyHandler(
    private val skins: SkinsService,
    private val input: MutableState<String>
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        val submit = e.type == KeyEventType.KeyDown &&
            (e.key == Key.Enter || e.key == Key.NumPadEnter)
        // Blank or whitespace-only text triggers no lookup, so the event is returned unconsumed.
        if (!submit || input.value.isBlank()) return false
        skins.lookup(input.value)
        return true
    }
}
