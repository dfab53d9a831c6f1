package com.allavel.launcher.ui.window

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Geste de redimensionnement par le bord [edge] : début au premier appui non consommé, fin quand
 * tous les pointeurs sont relâchés.
 */
internal suspend fun AwaitPointerEventScope.resizeGesture(
    chrome: WindowChrome,
    edge: ResizeEdge,
) {
    awaitFirstDown()
    chrome.resizeStart(edge)
    while (true) {
        val move = awaitPointerEvent()
        // The gesture ends once no pointer is still pressed.
        if (move.changes.none { it.pressed }) break
        chrome.resizeUpdate()
        // Consumed so other pointer handlers do not also act on the resize moves.
        move.changes.forEach { it.consume() }
    }
}
