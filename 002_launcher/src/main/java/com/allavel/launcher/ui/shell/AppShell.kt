package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.allavel.launcher.core.settings.RemoteFlags

// Builds the list of shown features from the navigator, filtered by the current settings.
// The remembered list is rebuilt when the features, the beta feature sets or the remote flags change.
@Composable
private fun FeatureContext.shownFeatures(): List<Feature> {
    val settings by services.settings.state.collectAsState()
    // Collecting the flags recomposes this function on each flag change and keys the list below.
    val flags by RemoteFlags.current.collectAsState()
    // Only these keys rebuild the list; changes to other settings fields keep the earlier one.
    return remember(navigator.features, settings.betaFeatures, settings.betaFeaturesOff, flags) {
        navigator.features.filter { feature ->
            feature.isShown(settings)
        }
    }
}
