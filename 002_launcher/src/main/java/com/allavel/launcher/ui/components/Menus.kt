package com.allavel.launcher.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    scrollState: ScrollState = rememberScrollState(),
    properties: PopupProperties = PopupProperties(focusable = true),
    content: @Composable ColumnScope.() -> Unit,
) {
    if (expanded) {
        val dismiss by rememberUpdatedState(onDismissRequest)
        // Keyed on Unit, so the menu registers once per expansion. rememberUpdatedState lets
        // OpenMenus call the latest onDismissRequest without registering again.
        DisposableEffect(Unit) {
            val unregister = OpenMenus.register { dismiss() }
            // Runs when the menu collapses or leaves composition, so OpenMenus never keeps a
            // closed menu.
            onDispose { unregister() }
        }
    }
    // Scrollbar thumb painted over the menu's edge, shown only when the content overflows
    val thumbColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    val capped = modifier
        .menuMaxHeight()
        .drawWithContent {
            drawContent()
            val max = scrollState.maxValue
            val viewport = size.height
            // maxValue is Int.MAX_VALUE until the content is measured, so no thumb is drawn before
            // then.
            if (max > 0 && max != Int.MAX_VALUE && viewport > 0f) {
                val (top, height) = scrollThumb(viewport, max.toFloat(), scrollState.value.toFloat())
                val width = 4.dp.toPx()
                // The thumb sits 2dp in from the right edge.
                val right = size.width - width - 2.dp.toPx()
                drawRoundRect(
                    color = thumbColor,
                    topLeft = Offset(right, top),
                    size = Size(width, height),
                    cornerRadius = CornerRadius(width / 2),
                )
            }
        }
    DropdownMenu(expanded, onDismissRequest, capped, offset, scrollState, properties, content = content)
}

// Thumb geometry: length proportional to viewport/content with a floor, top positioned by
// scroll progress across the travel range.
internal fun scrollThumb(viewport: Float, range: Float, value: Float, minThumb: Float = 24f): Pair<Float, Float> {
    val content = viewport + range
    // The floor is capped at viewport, because coerceIn throws when min exceeds max. For example,
    // viewport 200 and range 600 give content 800 and length 50. A value of 300 then gives top 0.5
    // × 150 = 75.
    val length = (viewport * viewport / content).coerceIn(minOf(minThumb, viewport), viewport)
    val top = (value / range).coerceIn(0f, 1f) * (viewport - length)
    return top to length
}
