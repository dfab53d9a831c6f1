/*
 * Maps a tap to a divider position, as a 0..1 fraction of the width, written into the caller's
 * shared float state.
 */
package com.allavel.launcher.features.discover.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap moves the divider straight to the tapped spot. */
internal class CompareSliderTapHandler(
    private val widthPx: Float,
    private val fraction: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: a tap at x=150 on a 600px width gives 0.25, and offsets outside the width clamp
        // to 0 or 1.
        detectTapGestures { offset -> fraction.floatValue = (offset.x / widthPx).coerceIn(0f, 1f) }
    }
}
