package com.allavel.launcher.ui.components

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** MeasurePolicy for ScreenHeader: the title (first child) and the actions (second child) share one
 *  row, or the actions go below the title when there isn't enough width. */
internal object ScreenHeaderMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val maxW = constraints.maxWidth
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Actions are measured first, with no minimum size, because the title gets whatever width
        // they leave. This needs at least two children.
        val actions = measurables[1].measure(loose)
        // Keep the title beside the actions only if it keeps at least HEADER_MIN_TITLE of room;
        // otherwise stack the actions below it.
        val firstRow = actions.width == 0 || maxW - actions.width >= HEADER_MIN_TITLE.roundToPx()
        // For example, with maxW 400 and actions 120 the title is exactly 280 on the shared row.
        // When stacked, the title takes all 400.
        val titleW = if (firstRow) (maxW - actions.width).coerceAtLeast(0) else maxW
        val title = measurables[0].measure(loose.copy(minWidth = titleW, maxWidth = titleW))
        val minH = constraints.minHeight
        return if (firstRow) {
            // Title left, actions pinned to the right edge, both vertically centred.
            val h = maxOf(minH, title.height, actions.height)
            layout(maxW, h) {
                title.placeRelative(0, (h - title.height) / 2)
                actions.placeRelative(maxW - actions.width, (h - actions.height) / 2)
            }
        } else {
            // Actions go below the title, starting at the left edge.
            val gap = 8.dp.roundToPx()
            val topH = maxOf(minH, title.height)
            // minH pads only the title row, and the gap and the actions are added beneath it.
            layout(maxW, topH + gap + actions.height) {
                title.placeRelative(0, (topH - title.height) / 2)
                actions.placeRelative(0, topH + gap)
            }
        }
    }
}
