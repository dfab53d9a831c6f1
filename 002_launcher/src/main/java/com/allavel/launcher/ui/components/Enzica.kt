package com.allavel.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.allavel.launcher.ui.theme.getReducedMotion
import kotlinx.coroutines.delay

/** Pixel-art Enzica avatar. */
@Composable
fun EnzicaAvatar(
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
    /** Cycle through the animation frames; otherwise show the still frame. */
    animated: Boolean = false,
    contentDescription: String? = null,
) {
    // Skip the animation when reduced motion is requested.
    val animate = animated && !getReducedMotion()
    var frame by remember { mutableIntStateOf(0) }

    // Keyed on animate, so toggling it restarts the loop from frame 0. When the flag turns false
    // the still frame is shown and the loop ends.
    LaunchedEffect(animate) {
        frame = 0
        if (!animate) return@LaunchedEffect
        while (true) {
            delay(160)
            // Four frames at 160 ms each, so one full cycle takes 640 ms.
            frame = (frame + 1) % 4
        }
    }

    val semantics = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else Modifier

    Canvas(modifier = modifier.size(size).then(semantics)) {
        val px = minOf(this.size.width, this.size.height).toInt()
        // Integer scaling keeps the pixels square. For example, 56 px gives scale 2, drawn 48 and
        // offset 4. Below 24 px the art stays 24 px and overflows, centred by a negative offset.
        val scale = maxOf(1, px / 24)
        val drawn = 24 * scale
        val ox = (this.size.width.toInt() - drawn) / 2
        val oy = (this.size.height.toInt() - drawn) / 2
        // Frames sit side by side in one strip, 24 px apart; frame 3 starts at x 72.
        val src = if (animate) IntOffset(frame * 24, 0) else IntOffset.Zero
        drawImage(
            image = if (animate) EnzicaArt.frames else EnzicaArt.still,
            srcOffset = src,
            srcSize = IntSize(24, 24),
            dstOffset = IntOffset(ox, oy),
            dstSize = IntSize(drawn, drawn),
            filterQuality = FilterQuality.None, // crisp pixels
        )
    }
}
