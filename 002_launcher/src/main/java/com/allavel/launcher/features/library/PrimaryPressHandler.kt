package com.allavel.launcher.features.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed

/**
 * Records, on every press seen in the Initial pass, whether the *primary* button
 * is down, so [LibraryDragHandler] only lifts a tile for primary-button drags.
 */
private class PrimaryPressHandler(
    private val primaryPress: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops until the pointer-input coroutine is cancelled. The Initial pass comes before
            // the Main pass used by drag detection, so the flag is set before a drag can start.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press) {
                    primaryPress.value = event.buttons.isPrimaryPressed
                }
            }
        }
    }
}
