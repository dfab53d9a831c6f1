package com.allavel.launcher.features.discover.compare

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Horizontal drags move the divider; each change is consumed so nothing else acts on it. */
internal class CompareSliderDragHandler(
    private val widthPx: Float,
    private val fraction: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The position can go past either edge mid-drag, so it is clamped. Consuming each change
        // stops parents, such as a scroll, from acting on it.
        detectHorizontalDragGestures { change, _ ->
            change.consume()
            fraction.floatValue = (change.position.x / widthPx).coerceIn(0f, 1f)
        }
    }
}
