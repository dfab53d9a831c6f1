package com.allavel.launcher.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.trackTooltipArming(armed: MutableState<Boolean>) {
    // Null until the first event arrives.
    var last: Offset? = null
    while (true) {
        // The Initial pass sees events before the children do, and nothing is consumed here.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        e.changes.firstOrNull()?.let { c ->
            val pos = c.position
            armed.value = tooltipArmed(armed.value, last, e.type, pos)
            last = pos
        }
    }
}
