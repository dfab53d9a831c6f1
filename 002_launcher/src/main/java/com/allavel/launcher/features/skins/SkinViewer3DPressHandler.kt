package com.allavel.launcher.features.skins

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset

/** Requests [focus] as soon as a press begins. */
internal fun skinViewer3DPressHandler(focus: FocusRequester): suspend PressGestureScope.(Offset) -> Unit = {
    focus.requestFocus()
}
