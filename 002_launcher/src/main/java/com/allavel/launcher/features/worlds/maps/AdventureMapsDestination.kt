package com.allavel.launcher.features.worlds.maps

import androidx.compose.runtime.Composable
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Adventure maps host. [featureId] defaults to "discover".
 */
class AdventureMapsDestination(
    /** Instance the maps screen targets; null when opened without one. */
    val instanceId: String? = null,
    override val featureId: String = "discover",
) : Destination {
    // One shell slot per target instance (empty when there is none).
    override val key: String = "adventure-maps:${instanceId.orEmpty()}"
    @Composable
    override fun Content(context: FeatureContext) {
        // Beta-gate the host itself: if the toggle is off, pop this frame
        // instead of rendering.
        if (!rememberBeta(BetaFeature.ADVENTURE_MAPS)) {
            // LaunchedEffect(Unit) pops once when this frame enters composition; calling pop()
            // directly would repeat it on every recomposition.
            androidx.compose.runtime.LaunchedEffect(Unit) { context.navigator.pop() }
            // Nothing is drawn while the pop is pending.
            return
        }
        MapsScreen(context, instanceId)
    }
}
