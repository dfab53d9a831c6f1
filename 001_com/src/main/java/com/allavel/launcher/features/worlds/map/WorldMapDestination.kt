package com.allavel.launcher.features.worlds.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Push route for the world map, scoped to a single world.
 *
 * Hidden behind [BetaFeature.WORLD_MAP]; when that is off it pops itself
 * off the navigator.
 */
data class WorldMapDestination(
    val instanceId: String,
    val folder: String,
    val worldName: String,
) : Destination {
    /**
     * worldName is not part of the key, so instance "a" with folder "w1" always gives
     * "world-map/a/w1", whatever the world is named.
     */
    override val key: String = "world-map/$instanceId/$folder"
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        if (!rememberBeta(BetaFeature.WORLD_MAP)) {
            // Leave the route right away when the beta is off.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Returning stops the map from drawing in the frame before pop takes effect.
            return
        }
        WorldMapScreen(context, this)
    }
}
