/*
 * Maps drag gestures onto a LibraryDrag and calls drag.start only when primaryPress is true. A
 * normal end passes drag.end's target to the drop callback, a cancel drops nothing, and both clear
 * focus.
 */
package com.allavel.launcher.features.library

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.libraryDragHandler(
    drag: LibraryDrag,
    id: String,
    primaryPress: MutableState<Boolean>,
    focus: FocusManager,
    currentOnDrop: State<(Any) -> Unit>,
) {
    detectDragGestures(
        onDragStart = { offset -> if (primaryPress.value) drag.start(id, offset) },
        onDragEnd = {
            drag.end()?.let { (_, target) -> currentOnDrop.value(target) }
            focus.clearFocus()
        },
        onDragCancel = {
            drag.end()
            focus.clearFocus()
        },
        onDrag = { change, dragAmount ->
            change.consume()
            drag.move(dragAmount)
        },
    )
}
