package com.allavel.launcher.features.worlds.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * A read-only world stats screen belonging to the Library feature. [folder] null covers
 * every world of the instance; otherwise only [folder] is shown.
 * Gated behind the [BetaFeature.WORLD_STATS] channel ([rememberBeta]); while it is off
 * the screen pops itself instead of rendering. The actual content lives in [WorldStatsScreen].
 */
data class WorldStatsDestination(val instanceId: String, val folder: String?, val title: String) : Destination {
    override val key = "world-stats/$instanceId/${folder ?: "*"}"
    override val featureId = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        if (!rememberBeta(BetaFeature.WORLD_STATS)) {
            // Popping inside LaunchedEffect keeps navigation out of composition itself; the Unit
            // key runs it once while this branch stays composed.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        WorldStatsScreen(context, this)
    }
}
