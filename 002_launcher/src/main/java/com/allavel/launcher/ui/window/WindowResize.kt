package com.allavel.launcher.ui.window

// Aritmética pura del resize. `start` = bounds de la ventana al arrancar el resize;
// dx/dy son los deltas del cursor. Clamp al tamaño mínimo manteniendo fijo el borde
// opuesto para no "empujar" la ventana.
/** A window's bounds in screen pixels. */
data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)

object WindowResize {
    fun resize(
        start: Bounds,
        edge: ResizeEdge,
        dx: Int,
        dy: Int,
        minWidth: Int,
        minHeight: Int,
    ): Bounds {
        var left = start.x
        var top = start.y
        var right = start.x + start.width
        var bottom = start.y + start.height

        // Each moving edge is clamped against the opposite one: left 100, right 500, minWidth 200,
        // dx +400 gives left 300 and width 200, with the right edge unmoved.
        if (edge.left) left = minOf(left + dx, right - minWidth)
        if (edge.right) right = maxOf(right + dx, left + minWidth)
        if (edge.top) top = minOf(top + dy, bottom - minHeight)
        if (edge.bottom) bottom = maxOf(bottom + dy, top + minHeight)

        return Bounds(left, top, right - left, bottom - top)
    }
}
