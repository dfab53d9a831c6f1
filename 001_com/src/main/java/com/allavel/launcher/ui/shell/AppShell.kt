package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.allavel.launcher.core.settings.RemoteFlags

// Computes the list of features that are visible in the shell, from the navigator's features,
// the settings and the remote flags.
@Composable
private fun FeatureContext.shownFeatures(): List<Feature> {
    val settings by services.settings.state.collectAsState()
    val flags by RemoteFlags.current.collectAsState()
    val all = navigator.features
    // Recomputed only when the feature list, either beta setting or the flags change; other
    // settings changes keep the cached list.
    return remember(all, settings.betaFeatures, settings.betaFeaturesOff, flags) {
        navigator.features.filter { isShown(it, settings) }
    }
}
