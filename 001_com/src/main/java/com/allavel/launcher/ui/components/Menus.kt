package com.allavel.launcher.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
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

/**
 * Registers an open menu or dialog with [OpenMenus] while it is in the composition, so Esc
 * dismisses the topmost one and no shortcut acts behind it.
 */
@Composable
fun RegisterOpen(onDismiss: () -> Unit) {
    // rememberUpdatedState lets the registered callback always call the latest onDismiss without
    // registering again. Leaving the composition disposes the effect, so each opening registers
    // exactly once.
    val close by rememberUpdatedState(onDismiss)
    DisposableEffect(Unit) {
        val unregister = OpenMenus.register { close() }
        onDispose { unregister() }
    }
}

/**
 * Drop-in [DropdownMenu], capped by [menuMaxHeight] and scrollable so tall
 * menus can be reached. A thin scrollbar is drawn only while the menu overflows.
 *
 * It also auto-collapses when a new dropdown opens (see [OpenMenus]), so two
 * menus can't end up stacked on top of each other.
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    scrollState: ScrollState = rememberScrollState(),
    properties: PopupProperties = PopupProperties(focusable = true),
    content: @Composable ColumnScope.() -> Unit,
) {
    // While open, stay registered with OpenMenus so this menu is dismissed
    // when asked; unregister once it closes.
    if (expanded) RegisterOpen(onDismissRequest)

    val thumbColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier
            .menuMaxHeight()
            .drawWithContent {
                // The thumb is drawn after the items so it paints over them.
                drawContent()
                val max = scrollState.maxValue
                // maxValue is Int.MAX_VALUE until the content has been laid out.
                if (max <= 0 || max == Int.MAX_VALUE) return@drawWithContent
                val viewport = size.height
                if (viewport <= 0f) return@drawWithContent
                val (top, height) =
                    scrollThumb(viewport, max.toFloat(), scrollState.value.toFloat())
                val thumbWidth = 4.dp.toPx()
                drawRoundRect(
                    color = thumbColor,
                    topLeft = Offset(size.width - thumbWidth - 2.dp.toPx(), top),
                    size = Size(thumbWidth, height),
                    cornerRadius = CornerRadius(thumbWidth / 2),
                )
            },
        offset = offset,
        scrollState = scrollState,
        properties = properties,
        content = content,
    )
}

/**
 * The thumb of a scroll track of length [viewport], given the scrollable
 * [range] and current scroll [value]: returns `(top, height)` in pixels.
 */
internal fun scrollThumb(
    viewport: Float,
    range: Float,
    value: Float,
    minThumb: Float = 24f,
): Pair<Float, Float> {
    val content = viewport + range
    // The thumb shares the track in proportion viewport / (viewport + range). For example,
    // viewport 400 and range 600 give 160. The lower bound is capped at viewport because coerceIn
    // throws when min exceeds max.
    val thumb = (viewport * viewport / content).coerceIn(minOf(minThumb, viewport), viewport)
    // The caller returns early when range is 0 or less, so this never divides by zero. For
    // example, value 300 of range 600 gives top 0.5 × (400 − 160) = 120.
    val top = (value / range).coerceIn(0f, 1f) * (viewport - thumb)
    return top to thumb
}

/** Tallest a dropdown menu grows before it scrolls. */
internal val MENU_MAX_HEIGHT = 420.dp

internal fun Modifier.menuMaxHeight(): Modifier = heightIn(max = MENU_MAX_HEIGHT)
