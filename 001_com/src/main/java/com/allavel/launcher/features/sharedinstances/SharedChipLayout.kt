/*
 * Measures a chip made of an icon and at most one of several candidate labels, showing the widest
 * label that fits. The icon is measured first. Its width plus a 4dp gap is reserved, and each
 * label's intrinsic width is tested against the space left. Only the chosen label is measured and
 * placed, and both children are centred vertically.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Index of the first label (widest first) whose natural width fits beside the icon in [maxWidth],
 * or null when none fits and the icon shows alone.
 */
private fun sharedChipLabel(maxWidth: Int, reserved: Int, labelWidths: List<Int>): Int? =
    labelWidths.indexOfFirst { reserved + it <= maxWidth }.takeIf { it >= 0 }

private object SharedChipLayout : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val unbound = constraints.copy(minWidth = 0, minHeight = 0)
        val iconP = measurables[0].measure(unbound)
        val gap = 4.dp.roundToPx()
        val labelNatural = measurables.drop(1)
            .map { it.maxIntrinsicWidth(constraints.maxHeight) }
        // Labels are candidates in order. With maxWidth 100, icon 24 and gap 4, the reserved width
        // is 28. Widths [90, 60] give 118 > 100 and then 88 ≤ 100, so index 1 is chosen.
        val labelIdx = sharedChipLabel(constraints.maxWidth, iconP.width + gap, labelNatural)
        // The +1 skips the icon at index 0.
        val labelP = labelIdx?.let { measurables[it + 1].measure(unbound.copy(maxWidth = Int.MAX_VALUE)) }
        val w = iconP.width + (labelP?.let { gap + it.width } ?: 0)
        // With no label, the first label's intrinsic height still sets the chip height, so at
        // least one label must exist.
        val h = maxOf(iconP.height, labelP?.height ?: measurables[1].maxIntrinsicHeight(Int.MAX_VALUE))
        return layout(w.coerceIn(constraints.minWidth, constraints.maxWidth), h.coerceIn(constraints.minHeight, constraints.maxHeight)) {
            iconP.placeRelative(0, (h - iconP.height) / 2)
            labelP?.placeRelative(iconP.width + gap, (h - labelP.height) / 2)
        }
    }
}
