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
 * Modifier.Node die een focusring om de content tekent zolang `focused` aan staat.
 */
internal class RingDrawNode(
    private val color: Color,
    private val width: Dp,
    private val radius: Dp,
) : Modifier.Node(), DrawModifierNode {

    /**
     * Starts false, so no ring is drawn until setFocused(true).
     */
    private var focused: Boolean = false

    /**
     * Repeating the current value is a no-op and does not trigger a redraw.
     */
    fun setFocused(value: Boolean) {
        if (value != focused) {
            focused = value
            // Markeer alleen de draw-fase dirty — een focus-toggle verandert
            // geen grootte of plaatsing.
            invalidateDraw()
        }
    }

    override fun ContentDrawScope.draw() {
        // De content altijd tekenen; de ring alleen bij focus.
        drawContent()
        if (!focused) return
        // Example: strokePx 4 on a 100x40 node gives a 96x36 rect at (2,2). The stroke then spans
        // 0..100 by 0..40, inside the bounds.
        val strokePx = width.toPx()
        // Begrens de straal tot de helft van de kleinste zijde.
        val safeRadius = radius.toPx().coerceAtMost(size.minDimension / 2f)
        // Zet de ring een halve lijnbreedte in zodat de stroke binnen de bounds valt.
        drawRoundRect(
            color = color,
            topLeft = Offset(strokePx / 2f, strokePx / 2f),
            size = Size(size.width - strokePx, size.height - strokePx),
            cornerRadius = CornerRadius(safeRadius, safeRadius),
            style = Stroke(width = strokePx),
        )
    }
}
