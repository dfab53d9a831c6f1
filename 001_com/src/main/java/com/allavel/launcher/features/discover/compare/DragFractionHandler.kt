/*
 * Maps a horizontal drag to a slider fraction, writing the pointer's x divided by the given width
 * into the shared state on each move.
 */
package com.allavel.launcher.features.discover.compare

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Moves the slider fraction along a horizontal drag, kept within 0..1. */
internal class DragFractionHandler(
  private val widthPx: Float,
  private val fraction: MutableFloatState,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectHorizontalDragGestures { change, _ ->
      change.consume()
      // This uses the absolute pointer x rather than the drag delta, so x=150 with widthPx 300
      // gives 0.5, and negative x clamps to 0.
      fraction.floatValue = (change.position.x / widthPx).coerceIn(0f, 1f)
    }
  }
}
