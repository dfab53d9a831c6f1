package com.allavel.launcher.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Puts initial focus inside a modal/popup and makes Escape dismiss it on key DOWN.
 * Focus is pulled in after a couple of frames, and only if focus has not already
 * landed inside (re-requesting would steal it back from a child like the name field).
 */
fun Modifier.dismissOnEscape(onDismiss: () -> Unit): Modifier = composed {
    val requester = remember { FocusRequester() }
    var focusInside by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Wait two frames before requesting focus.
        withFrameNanos { }
        withFrameNanos { }
        // requestFocus can throw while the requester is not yet attached to a focus target, so the
        // failure is swallowed.
        if (!focusInside) runCatching { requester.requestFocus() }
    }
    this
        .focusRequester(requester)
        .onFocusChanged { focusInside = it.hasFocus }
        .focusable()
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                onDismiss()
                // Returning true consumes the Escape so nothing else handles it. Preview runs
                // before focused children, so it still dismisses while a text field has focus.
                true
            } else {
                // Other keys pass through to children untouched.
                false
            }
        }
}
