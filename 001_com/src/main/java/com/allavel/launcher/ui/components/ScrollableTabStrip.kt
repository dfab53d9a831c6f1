package com.allavel.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.allavel.launcher.ui.icons.iconTint
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshotFlow

/**
 * Mouse-wheel gating for the strip: hijack the wheel only when it would
 * actually move the strip (`dy > 0` → content to the right is hidden,
 * `dy < 0` → to the left) and that direction is reachable; otherwise the
 * scroll bubbles on to the enclosing list. Positive `dy` maps to a
 * positive `scrollBy`.
 */
fun stripCanScroll(
    dy: Float,
    canBackward: Boolean,
    canForward: Boolean,
): Boolean = (dy > 0f && canForward) || (dy < 0f && canBackward)

/**
 * Target scroll position that makes tab #[index] fully visible: the
 * smallest scroll that keeps it in [scroll, scroll+viewport]. null when
 * already fully visible (or when the index is out of range or the
 * viewport isn't measured yet) — no scroll.
 */
fun stripScrollTarget(
    widths: List<Int>,
    index: Int,
    scroll: Int,
    viewport: Int,
): Int? {
    // An empty list, a negative index or an unmeasured viewport all land here.
    if (index !in widths.indices || viewport <= 0) return null
    // Left edge of the tab is the sum of the widths before it. With widths [100, 120, 80], index
    // 2, scroll 0 and viewport 200: start is 220, end is 300, so the result is 300 - 200 = 100.
    val start = widths.subList(0, index).sum()
    val end = start + widths[index]
    return when {
        // This is checked first, so a tab wider than the viewport is aligned by its left edge, not
        // its right.
        start < scroll -> start          // overflow left → scroll left until fully in
        end > scroll + viewport -> end - viewport // overflow right → align to right edge
        else -> null // already fully visible → no scroll
    }
}

/**
 * A horizontally scrollable tab strip. Overflow is made discoverable by
 * edge fades drawn over the content only while that direction is
 * reachable, the mouse wheel scrolls the strip when it can move
 * ([stripCanScroll]), and the selected tab is scrolled fully into view
 * ([stripScrollTarget]).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ScrollableTabStrip(
    tabs: List<StripTab>,
    selectedIndex: Int = 0,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    selected: Int? = null,
) {
    // The selected tab, under either name its callers pass it.
    val selectedIndex = selected ?: selectedIndex
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val bg = MaterialTheme.colorScheme.background
    // A zero entry means the tab at that position has not been measured yet. The list is rebuilt
    // with all zeros whenever the tab count changes.
    val tabWidths = remember(tabs.size) { mutableStateListOf<Int>().also { list -> repeat(tabs.size) { list.add(0) } } }

    // Bring the selected tab into view once the viewport and every tab have
    // been measured; `tabs.size` as a key re-runs this when the tab list
    // changes size.
    LaunchedEffect(selectedIndex, tabs.size) {
        // Suspends until the viewport and every tab report a non-zero width, so the target is
        // never computed from placeholder zeros.
        snapshotFlow { scroll.viewportSize > 0 && tabWidths.all { it > 0 } }
            .first { it }
        // Copies the widths so the calculation runs on one fixed set of values.
        val target = stripScrollTarget(tabWidths.toList(), selectedIndex, scroll.value, scroll.viewportSize) ?: return@LaunchedEffect
        scroll.animateScrollTo(target)
    }

    // The Box lets the divider overlap the bottom of the row instead of being stacked below it.
    Box(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                // Wheel/trackpad on the tab bar scrolls the strip, gated on
                // [stripCanScroll] so only actual overflow is hijacked.
                .onPointerEvent(PointerEventType.Scroll) { event ->
                    val change = event.changes.firstOrNull() ?: return@onPointerEvent
                    // If something already handled the event, step aside.
                    if (change.isConsumed) return@onPointerEvent
                    // A positive y delta scrolls forward, which is the direction [stripCanScroll]
                    // checks.
                    val dy = change.scrollDelta.y
                    if (!stripCanScroll(dy, scroll.canScrollBackward, scroll.canScrollForward)) {
                        // Strip can't move there → let it bubble on to the
                        // enclosing list.
                        return@onPointerEvent
                    }
                    // Wheel notches are small deltas; scale them to pixels.
                    scope.launch { scroll.scrollBy(dy * 48f) }
                    // Consume so the enclosing list doesn't scroll as well.
                    change.consume()
                }
                .drawWithContent {
                    // Content is drawn first so the fades sit on top of the tabs.
                    drawContent()
                    // Each fade is 32dp wide, converted to pixels for the current density.
                    val faded = 32.dp.toPx()
                    if (scroll.canScrollBackward) {
                        // The gradient runs from the background colour at x = 0 to transparent at
                        // the fade width.
                        drawRect(Brush.horizontalGradient(listOf(bg, Color.Transparent), 0f, faded), size = Size(faded, size.height))
                    }
                    if (scroll.canScrollForward) {
                        drawRect(
                            Brush.horizontalGradient(listOf(Color.Transparent, bg), size.width - faded, size.width),
                            topLeft = Offset(size.width - faded, 0f),
                            size = Size(faded, size.height),
                        )
                    }
                }
                .horizontalScroll(scroll),
        ) {
            tabs.forEachIndexed { index, tab ->
                val selected = index == selectedIndex
                // Record each tab's measured width for [stripScrollTarget].
                Box(Modifier.onSizeChanged { if (index < tabWidths.size) tabWidths[index] = it.width }) {
                    Tab(
                        selected = selected,
                        onClick = { onSelect(index) },
                        text = { Text(tab.title, maxLines = 1) },
                        icon = { Icon(tab.icon, null, tint = tab.icon.iconTint()) },
                    )
                    // The indicator shares the tab's Box, so the recorded width stays the tab's
                    // own width.
                    if (selected) {
                        Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .width(32.dp)
                                .height(3.dp)
                                .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.extraSmall),
                        )
                    }
                }
            }
        }
        // One divider line along the bottom of the whole strip.
        HorizontalDivider(
            Modifier.align(Alignment.BottomCenter),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
