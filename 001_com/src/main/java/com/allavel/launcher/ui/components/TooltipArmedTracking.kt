package com.allavel.launcher.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Keeps [armed] — the flag that drives the tooltip — updated from every pointer event, using the
 * event type, the current position and the previously seen position. Runs at
 * [PointerEventPass.Initial] so it sees each event before other handlers in the chain.
 */
suspend fun AwaitPointerEventScope.trackTooltipArmed(armed: MutableState<Boolean>) {
    var last: Offset? = null
    // Ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Events without changes are skipped and leave last untouched, so previous is always a
        // real earlier position.
        val position = event.changes.firstOrNull()?.position ?: continue
        // Null until a first position has been seen.
        val previous = last
        last = position
        armed.value = tooltipArmed(armed.value, previous, event.type, position)
    }
}
