package com.allavel.launcher.features.worlds.maps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The Adventure Maps browser as a shell screen. [featureId] decides which section the screen
 * belongs to, defaulting to `discover`.
 *
 * [instanceId] is passed straight through to [MapsScreen] and also keys the destination.
 *
 * [Content] guards on the [BetaFeature.ADVENTURE_MAPS] flag: when the flag is off, an already-open
 * browser pops itself off the screen stack instead of rendering.
 */
class AdventureMapsDestination(
    val instanceId: String? = null,
    override val featureId: String = "discover",
) : Destination {
    /**
     * A null and an empty instanceId give the same key.
     */
    override val key: String = "adventure-maps:${instanceId.orEmpty()}"

    @Composable
    override fun Content(context: FeatureContext) {
        if (!rememberBeta(BetaFeature.ADVENTURE_MAPS)) {
            // Popping runs once in an effect, not during composition, so recompositions do not pop
            // again.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        MapsScreen(context, instanceId)
    }
}
