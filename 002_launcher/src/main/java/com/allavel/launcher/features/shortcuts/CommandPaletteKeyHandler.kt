package com.allavel.launcher.features.shortcuts

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Extracted lambda from CommandPalette.
private class CommandPaletteKeyHandler(
    private val results: List<PaletteEntry>,
    private val onDismiss: () -> Unit,
    private val index: MutableState<Int>,
    private val onRun: (PaletteTarget) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down counts, so one press moves once and key-up goes unconsumed.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionDown -> { if (results.isNotEmpty()) index.value = (index.value + 1) % results.size; true }
            // Adding size keeps the remainder non-negative: with 3 results, index 0 moves to (0 -
            // 1 + 3) % 3 = 2, the last entry.
            Key.DirectionUp -> { if (results.isNotEmpty()) index.value = (index.value - 1 + results.size) % results.size; true }
            Key.Enter, Key.NumPadEnter -> { results.getOrNull(index.value)?.let { onRun(it.target) }; true }
            Key.Escape -> { onDismiss(); true }
            else -> false
        }
    }
}
