package com.allavel.launcher.ui.window

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import kotlin.jvm.internal.Ref

/**
 * The window-chrome pointer gesture, run against the [WindowChrome] it is handed. It combines,
 * per press:
 *
 *  - **Right-click** → system menu ([onMenu]).
 *  - A second press within the double-tap timeout → toggle maximize.
 *  - Anything else → drag the window ([WindowChrome.dragStart]/[WindowChrome.dragUpdate]).
 */
internal suspend fun AwaitPointerEventScope.captionGesture(
    onMenu: () -> Unit,
    lastClick: Ref.LongRef,
    chrome: WindowChrome,
) {
    // Presses already consumed by other handlers are ignored.
    val down = awaitFirstDown(requireUnconsumed = true)
    // Checks the buttons of the pressing event, so a right-click never drags or counts toward a
    // double click.
    if (currentEvent.buttons.isSecondaryPressed) {
        onMenu()
        return
    }
    val now = down.uptimeMillis
    if (now - lastClick.element <= viewConfiguration.doubleTapTimeoutMillis) {
        // Reset to 0 so a third quick press starts a drag instead of toggling maximize again.
        lastClick.element = 0L
        chrome.toggleMaximize()
        return
    }
    lastClick.element = now
    chrome.dragStart()
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.none { it.pressed }) break
        // Only Move events drag; other events while still pressed are skipped and left unconsumed.
        if (event.type == PointerEventType.Move) {
            chrome.dragUpdate()
            event.changes.forEach { it.consume() }
        }
    }
}
