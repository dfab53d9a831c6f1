/*
 * Turns a press on the undecorated title bar into one action. A secondary-button press opens the
 * menu. A press within the double-tap timeout of the previous one toggles maximize. Any other
 * press drags the window until every pointer is released. The previous press time lives in the
 * caller's lastClick, so it survives between runs of this gesture.
 */
package com.allavel.launcher.ui.window

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.runtime.MutableLongState

/**
 * Gestion du titre pour [TitleBarMode.UNDECORATED] : déplacement + double-clic maximize, et
 * clic-droit pour le menu.
 */
internal suspend fun AwaitPointerEventScope.undecoratedCaptionGesture(
    onMenu: () -> Unit,
    lastClick: MutableLongState,
    chrome: WindowChrome,
) {
    val down = awaitFirstDown(requireUnconsumed = true)
    // Les boutons sont lus sur l'événement courant.
    val event = currentEvent
    if (event.buttons.isSecondaryPressed) { onMenu(); return }
    val now = down.uptimeMillis
    // With a 300 ms timeout, presses at 1000 and 1250 ms toggle maximize; resetting lastClick to 0
    // makes a third press start a new pair instead of toggling back.
    if (now - lastClick.longValue <= viewConfiguration.doubleTapTimeoutMillis) {
        lastClick.longValue = 0L
        chrome.toggleMaximize()
        return
    }
    lastClick.longValue = now
    // Records the pointer and window origin that each dragUpdate offsets from, so it must run
    // before the loop.
    chrome.dragStart()
    while (true) {
        val move = awaitPointerEvent()
        if (move.changes.none { it.pressed }) break
        // Only Move events shift the window; other events in the loop neither drag nor get
        // consumed.
        if (move.type == PointerEventType.Move) {
            chrome.dragUpdate()
            move.changes.forEach { it.consume() }
        }
    }
}
