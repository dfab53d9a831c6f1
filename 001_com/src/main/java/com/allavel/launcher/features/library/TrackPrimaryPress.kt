/*
 * Keeps a shared flag saying whether the latest press used the primary button.
 */
package com.allavel.launcher.features.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed

fun writePrimaryPress(
    primaryPress: MutableState<Boolean>,
    isPrimary: Boolean,
) {
    primaryPress.value = isPrimary
}

suspend fun AwaitPointerEventScope.trackPrimaryPress(primaryPress: MutableState<Boolean>): Nothing {
    while (true) {
        // The Initial pass comes before the Main pass used by gesture detectors, so the flag
        // updates first.
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // Only presses write the flag, and moves and releases keep the last value.
        if (event.type == PointerEventType.Press) {
            writePrimaryPress(primaryPress, event.buttons.isPrimaryPressed)
        }
    }
}
