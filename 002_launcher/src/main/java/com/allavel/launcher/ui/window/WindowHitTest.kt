package com.allavel.launcher.ui.window

// Clasifica un punto en coordenadas de ventana contra la geometría publicada por las
// plantillas. Pura y sin AWT.
//
// Precedencia:
//   1. fullscreen => todo es CLIENT (no resize ni drag)
//   2. borde de resize (si no está maximized) => TOP_LEFT/…/BOTTOM_RIGHT
//   3. botón de maximizar => MAXIMIZE
//   4. zona de controles => CLIENT
//   5. caption => CAPTION
//   6. resto => CLIENT
//
// Los controles caen ANTES del caption, así siguen siendo clicables aunque estén
// dentro de la franja caption.
object WindowHitTest {
    fun hit(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        geometry: CaptionGeometry,
        border: Float,
        maximized: Boolean,
        fullscreen: Boolean,
        allEdges: Boolean,
    ): WindowHit {
        if (fullscreen) return WindowHit.CLIENT
        // A zero border disables resize edges; with allEdges false only the top strip resizes.
        if (!maximized && border > 0f) {
            // Corners reach twice the border along the edge: border 4, width 800 puts x < 8 or x
            // >= 792 on the top strip in a corner.
            val corner = border * 2
            val top = y < border
            val bottom = allEdges && y >= height - border
            val left = allEdges && x < border
            val right = allEdges && x >= width - border
            when {
                // Corners are checked before single edges, so a point in two strips takes the
                // corner.
                top && (x < corner || left) -> return WindowHit.TOP_LEFT
                top && (x >= width - corner || right) -> return WindowHit.TOP_RIGHT
                bottom && (x < corner || left) -> return WindowHit.BOTTOM_LEFT
                bottom && (x >= width - corner || right) -> return WindowHit.BOTTOM_RIGHT
                top -> return WindowHit.TOP
                bottom -> return WindowHit.BOTTOM
                left -> return WindowHit.LEFT
                right -> return WindowHit.RIGHT
            }
        }

        val p = x to y
        if (!geometry.maximize.isEmpty && geometry.maximize.contains(p)) return WindowHit.MAXIMIZE
        // Empty rectangles are skipped, so a zero-size placeholder never matches.
        val isControl = geometry.controls.any { !it.isEmpty && it.contains(p) }
        if (isControl) return WindowHit.CLIENT
        if (!geometry.caption.isEmpty && geometry.caption.contains(p)) return WindowHit.CAPTION
        return WindowHit.CLIENT
    }
}
