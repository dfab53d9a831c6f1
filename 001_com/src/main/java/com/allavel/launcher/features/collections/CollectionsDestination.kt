package com.allavel.launcher.features.collections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Sub-screen for Modrinth collections. Gated by
 * [BetaFeature.MODRINTH_COLLECTIONS]: while the feature is off, the screen
 * pops itself off the navigator instead of showing its content.
 */
internal class CollectionsDestination : Destination {
    override val key = "discover/collections"
    override val featureId = "discover"

    @Composable
    override fun Content(context: FeatureContext) {
        val enabled = rememberBeta(BetaFeature.MODRINTH_COLLECTIONS)
        if (!enabled) {
            // Popping inside LaunchedEffect keeps navigation out of composition; the Unit key runs
            // it once while this branch stays composed, not on every recomposition.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Nothing is drawn while the pop is pending.
            return
        }
        CollectionsScreen(context)
    }
}
