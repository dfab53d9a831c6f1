package com.allavel.launcher.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Adaptive header layout. Two slots are placed either **side by side** — title filling the width,
 * actions pinned to the trailing edge — or, when that would leave the title too cramped (a wide
 * action row crowding it), **stacked** with the title above the actions.
 */
internal object ScreenHeaderMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val w = constraints.maxWidth
        // Min bounds dropped so the action slot keeps its natural size.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Needs exactly two slots, title first and actions second; with fewer, indexing throws.
        val titleSlot = measurables[0]
        val actionSlot = measurables[1]
        // Actions are measured first because the title's width is whatever they leave.
        val actions = actionSlot.measure(loose)

        // Fit level-wide when there are no actions, or when the title keeps at least its minimum
        // width beside them. Actions can never be the thing that gives way.
        val fits = actions.width == 0 || (w - actions.width) >= HEADER_MIN_TITLE.roundToPx()

        val title = if (fits) {
            // E.g. w 400px and actions 120px give the title exactly 280px.
            val titleWidth = (w - actions.width).coerceAtLeast(0)
            titleSlot.measure(loose.copy(minWidth = titleWidth, maxWidth = titleWidth))
        } else {
            // Stacked, the title gets the full row width.
            titleSlot.measure(loose.copy(minWidth = w, maxWidth = w))
        }

        val minH = constraints.minHeight

        if (fits) {
            val contentH = max(title.height, actions.height)
            val h = max(minH, contentH)
            return layout(w, h) {
                // Both slots are centred vertically within the taller of the two and minH.
                title.placeRelative(0, (h - title.height) / 2)
                actions.placeRelative(w - actions.width, (h - actions.height) / 2)
            }
        }

        // Stacked: heading on top, its actions on the row beneath.
        val gap = 8.dp.roundToPx()
        val topH = max(minH, title.height)
        // minH applies to the title row only; e.g. title 40, minH 56, gap 16px, actions 48 give h
        // 120.
        val h = topH + gap + actions.height
        return layout(w, h) {
            title.placeRelative(0, (topH - title.height) / 2)
            actions.placeRelative(0, topH + gap)
        }
    }
}
