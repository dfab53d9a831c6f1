/*
 * Runs the never-returning trackPrimaryPress loop in a pointer-event scope, so it suspends until
 * cancelled.
 */
package com.allavel.launcher.features.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.primaryPressHandler(primaryPress: MutableState<Boolean>) {
    awaitPointerEventScope {
        trackPrimaryPress(primaryPress)
    }
}
