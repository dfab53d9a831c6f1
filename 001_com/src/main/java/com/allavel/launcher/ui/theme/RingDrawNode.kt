package com.allavel.launcher.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.Dp

/**
 * Draws the focus ring itself: a rounded stroke over the content, shown only
 * while [setFocused] was last called with true.
 */
internal class RingDrawNode(
    private val color: Color,
    private val width: Dp,
    private val radius: Dp,
) : Modifier.Node(), DrawModifierNode {
    private var focused = false

    fun setFocused(value: Boolean) {
        // Only a real change triggers a redraw.
        if (value != focused) {
            focused = value
            invalidateDraw()
        }
    }

    override fun ContentDrawScope.draw() {
        // The content is drawn first, so the ring lies on top of it.
        drawContent()
        if (!focused) return
        val w = width.toPx()
        // cap corner radius to half the smaller side of the drawn area.
        val r = minOf(radius.toPx(), size.minDimension / 2f)
        // Insetting by half the stroke keeps the stroke inside the bounds. For w = 4 px on 100×40,
        // the rect sits at (2,2) with size 96×36, and the stroke spans 0..100.
        drawRoundRect(
            color = color,
            topLeft = Offset(w / 2, w / 2),
            size = Size(size.width - w, size.height - w),
            cornerRadius = CornerRadius(r, r),
            style = Stroke(w),
        )
    }
}
