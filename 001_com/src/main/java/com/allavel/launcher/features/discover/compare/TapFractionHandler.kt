/*
 * Sets the slider fraction from a tap's x position over the given width, through the same kind of
 * shared state the drag handler writes.
 */
package com.allavel.launcher.features.discover.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Materialises a tap as the new slider fraction. */
internal class TapFractionHandler(
  private val widthPx: Float,
  private val fraction: MutableFloatState,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // A tap at x=450 with widthPx 300 gives 1.5, which is clamped to 1.
    detectTapGestures(onTap = { o -> fraction.floatValue = (o.x / widthPx).coerceIn(0f, 1f) })
  }
}
