package com.allavel.launcher.features.library

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Enter or numpad Enter in the name field runs [create] when creation is
 * allowed. Only the key-down event is handled, so one press creates once.
 */
private class CreateInstanceDialogEnterKey(
    private val canCreate: Boolean,
    private val create: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        if (e.key != Key.Enter && e.key != Key.NumPadEnter) return false
        // While creation is blocked, Enter is returned unconsumed so other key handlers still
        // receive it rather than it being swallowed.
        if (!canCreate) return false
        create()
        return true
    }
}
