package com.allavel.launcher.features.shortcuts

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Handles keyboard navigation over the palette results. */
internal class PaletteKeyHandler(
    private val results: List<PaletteEntry>,
    private val onDismiss: () -> Unit,
    private val index: MutableState<Int>,
    private val onRun: (PaletteTarget) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Consuming an event means returning true so it goes no further; keys not listed here return
     * false.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown is handled, so one press moves or runs once rather than again on release.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionDown -> {
                if (results.isNotEmpty()) index.value = (index.value + 1) % results.size
                true
            }
            Key.DirectionUp -> {
                if (results.isNotEmpty()) {
                    // Adding size keeps the value non-negative: from 0 with 5 results, (0 - 1 + 5)
                    // % 5 = 4, wrapping to the last row.
                    index.value = (index.value - 1 + results.size) % results.size
                }
                true
            }
            Key.Enter, Key.NumPadEnter -> {
                // getOrNull makes an out-of-range index, including any index on an empty list, run
                // nothing.
                results.getOrNull(index.value)?.let { onRun(it.target) }
                true
            }
            Key.Escape -> {
                onDismiss()
                true
            }
            else -> false
        }
    }
}
