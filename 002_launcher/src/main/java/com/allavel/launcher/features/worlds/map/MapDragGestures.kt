package com.allavel.launcher.features.worlds.map

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pan by dragging: a drag moves the content like a map — the centre shifts
 * opposite to the drag, by drag/scale.
 */
internal suspend fun PointerInputScope.mapDragGestures(view: MapViewState) {
    detectDragGestures { change, drag ->
        change.consume()
        // Dividing by scale turns screen pixels into map units. At scale 2, a 40px drag moves the
        // centre 20.
        view.centerX -= drag.x / view.scale
        view.centerZ -= drag.y / view.scale
    }
}
