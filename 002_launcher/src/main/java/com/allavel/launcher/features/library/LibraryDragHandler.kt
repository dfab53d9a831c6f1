/*
 * Converts drag gestures on a tile into calls on a LibraryDrag: the drag starts only when the
 * shared primaryPress flag is true, moves with each delta, and ends on release or cancel. Only a
 * normal release passes the target from end() to the drop callback, and both paths clear focus
 * afterwards.
 */
package com.allavel.launcher.features.library

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * currentOnDrop is a State that is read at release time, so the newest callback is used without
 * restarting this gesture loop.
 */
private class LibraryDragHandler(
    private val drag: LibraryDrag,
    private val id: String,
    private val primaryPress: MutableState<Boolean>,
    private val focus: FocusManager,
    private val currentOnDrop: State<(Any) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { startOffset ->
                /*
                 * Lift only on the *primary* button, as recorded by [PrimaryPressHandler] in the Initial pass.
                 */
                if (primaryPress.value) drag.start(id, startOffset)
            },
            onDragEnd = {
                drag.end()?.let { (_, target) -> currentOnDrop.value(target) }
                focus.clearFocus()
            },
            onDragCancel = {
                drag.end()
                focus.clearFocus()
            },
            onDrag = { change, amount ->
                change.consume()
                drag.move(amount)
            },
        )
    }
}
