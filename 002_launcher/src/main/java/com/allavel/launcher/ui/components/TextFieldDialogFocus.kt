package com.allavel.launcher.ui.components

import androidx.compose.ui.focus.FocusRequester

/**
 * Runs in a coroutine, though requestFocus itself does not suspend.
 */
internal suspend fun requestDialogFocus(focus: FocusRequester) {
    focus.requestFocus()
}
