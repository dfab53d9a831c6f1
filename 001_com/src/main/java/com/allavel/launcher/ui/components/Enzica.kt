package com.allavel.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.allavel.launcher.ui.theme.reducedMotion
import kotlinx.coroutines.delay

/**
 * The Enzica pixel avatar. Drawn with [EnzicaArt] art, blitted with
 * nearest-neighbour at an integer scale so the pixels stay crisp at every size.
 *
 * When animated, the avatar cycles through the four frames of
 * [EnzicaArt.frames], one every 160 ms. No animation plays when reduced
 * motion is requested: a single still frame is shown instead.
 *
 * @param size square edge length in display dp.
 * @param animated cycle through the animation frames, or show a single still frame (default).
 */
@Composable
fun EnzicaAvatar(
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
    animated: Boolean = false,
    contentDescription: String? = null,
) {
    val playing = animated && !reducedMotion
    var frame by remember { mutableIntStateOf(0) } // current frame in EnzicaArt.frames
    // Keyed on playing, so the loop restarts when animation toggles, and starting from frame 0
    // each time.
    LaunchedEffect(playing) {
        frame = 0
        while (playing) {
            delay(160)
            // Wraps at 4, the frame count. frame * 24 must stay inside the sheet's width.
            frame = (frame + 1) % 4
        }
    }

    val a11yModifier = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }
    Canvas(modifier = modifier.size(size).then(a11yModifier)) {
        val edgePx = minOf(this.size.width, this.size.height).toInt()
        // Integer scale keeps every art pixel the same size. The floor of 1 means a box under 24
        // px still draws at 24 px and overflows, centred by negative offsets. For example, a 73 px
        // edge gives k = 3 and a 72 px image.
        val k = maxOf(1, edgePx / 24)
        val drawnPx = 24 * k
        // Leftover pixels are split evenly; an odd remainder leaves the extra pixel on the right
        // or bottom.
        val left = (this.size.width.toInt() - drawnPx) / 2
        val top = (this.size.height.toInt() - drawnPx) / 2
        val sheet = if (!playing) EnzicaArt.still else EnzicaArt.frames
        drawImage(
            image = sheet,
            srcOffset = if (playing) {
                // Frames sit in one row, 24 px apart. Frame 2 reads x 48..71.
                IntOffset(frame * 24, 0)
            } else {
                IntOffset.Zero
            },
            srcSize = IntSize(24, 24),
            dstOffset = IntOffset(left, top),
            dstSize = IntSize(drawnPx, drawnPx),
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * The avatar's sprite sheets: [still] is one 24×24 frame and [frames] four of them side by side.
 * No art is bundled, so both are plain filled placeholders of the right size.
 */
internal object EnzicaArt {
    val still: ImageBitmap by lazy { placeholder(24) }
    val frames: ImageBitmap by lazy { placeholder(4 * 24) }

    private fun placeholder(width: Int): ImageBitmap {
        val bitmap = ImageBitmap(width, 24)
        Canvas(bitmap).drawRect(Rect(0f, 0f, width.toFloat(), 24f), Paint().apply { color = Color(0xFF22C55E) })
        return bitmap
    }
}
