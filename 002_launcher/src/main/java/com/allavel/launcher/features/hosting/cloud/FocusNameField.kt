package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
private fun FocusNameField(focus: FocusRequester) {
    // Keyed on Unit, so focus is requested once on entering composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
}
