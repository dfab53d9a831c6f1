package com.allavel.launcher.features.worlds.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Destination showing the stats of one world, owned by the library feature.
 *
 * @param folder the world's folder on disk; when null the key uses "*" in its place.
 *
 * The content guards via [rememberBeta]: while the world-stats beta is off, the destination
 * pops itself instead of rendering the screen.
 */
data class WorldStatsDestination(
    val instanceId: String,
    val folder: String?,
    val title: String,
) : Destination {
    override val key = "world-stats/$instanceId/${folder ?: "*"}"
    override val featureId = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        if (!rememberBeta(BetaFeature.WORLD_STATS)) {
            // Popping inside a LaunchedEffect keyed on Unit runs once after composition, instead
            // of changing navigation during composition, where each recomposition would repeat it.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        WorldStatsScreen(context, this)
    }
}
