package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState
import com.allavel.launcher.ui.shell.FeatureContext

// Starts local play; shows the picker dialog when asked to.
internal suspend fun playLocalFromPicker(
    context: FeatureContext,
    server: LocalServer,
    showPicker: MutableState<Boolean>,
) = playLocal(context, server) { showPicker.value = true }
