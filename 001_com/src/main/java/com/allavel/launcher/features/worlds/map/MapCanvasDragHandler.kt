/*
 * Moves the view center against each pointer drag, dividing pixels by scale to get map units.
 */
package com.allavel.launcher.features.worlds.map

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Gesto de arrastre: desplaza el centro de la vista. */
internal class MapCanvasDragHandler(private val view: MapViewState) {
    suspend fun handle(scope: PointerInputScope) = scope.detectDragGestures { change, drag ->
        change.consume()
        // For example, a 40-pixel rightward drag at scale 2 lowers centerX by 20.
        view.centerX -= drag.x / view.scale
        view.centerZ -= drag.y / view.scale
    }
}
