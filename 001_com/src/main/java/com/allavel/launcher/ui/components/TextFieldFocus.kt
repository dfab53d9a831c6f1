package com.allavel.launcher.ui.components

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus for an autofocused text field. Run as an effect of the text field dialog.
 */
suspend fun requestTextFieldFocus(focus: FocusRequester) {
    // The requester must already be attached to the field, or no field receives focus.
    focus.requestFocus()
}
