package com.allavel.launcher.ui.window

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Lets dragging an edge/corner handle resize the window, driven through the [WindowChrome] it is handed.
 *
 * [WindowChrome.resizeStart] begins the resize on the first press; [WindowChrome.resizeUpdate] is then
 * called for every event while a pointer stays pressed.
 */
internal suspend fun AwaitPointerEventScope.resizeGesture(chrome: WindowChrome, edge: ResizeEdge) {
    awaitFirstDown()
    // Starts the resize before any following event is read.
    chrome.resizeStart(edge)
    while (true) {
        val event = awaitPointerEvent()
        // Stops once every pointer is released, so resizeUpdate never runs for the release event.
        if (event.changes.none { it.pressed }) break
        chrome.resizeUpdate()
        // Consume so content underneath does not also see the drag.
        event.changes.forEach { it.consume() }
    }
}
