package com.allavel.launcher.features.worlds.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Garde bêta : sans le flag, revient à l'écran précédent. */
data class WorldMapDestination(
    val instanceId: String,
    val folder: String,
    val worldName: String,
) : Destination {
    /**
     * Only instance and folder identify the screen; worldName stays out of the key.
     */
    override val key: String = "world-map/$instanceId/$folder"
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        if (!rememberBeta(BetaFeature.WORLD_MAP)) {
            // LaunchedEffect(Unit) pops once after composition, not on every recomposition; the
            // return keeps the map from drawing meanwhile.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        WorldMapScreen(context, this)
    }
}
