package com.allavel.launcher.features.hosting.cloud

import androidx.compose.ui.focus.FocusRequester

/** Cere focus in wizard. */
private suspend fun focusWizard(focus: FocusRequester) {
    // This needs the FocusRequester already attached to a composed node.
    focus.requestFocus()
}
