package com.allavel.launcher.features.playtime

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * "Stats" feature displaying gameplay time tracked by [PlaytimeService].
 *
 * Gated behind the [BetaFeature.PLAYTIME_STATS] beta flag.
 */
object StatsFeature : Feature {

    override val id = "stats"
    override val order = 75
    override val title = PlaytimeStrings.title

    // Bar chart icon in outlined and filled styles.
    override val icon = Icons.Outlined.BarChart
    override val selectedIcon = Icons.Filled.BarChart

    override val beta = BetaFeature.PLAYTIME_STATS

    @Composable
    override fun Content(context: FeatureContext) = StatsScreen(context)

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // remember keeps the instance from the first composition, so recompositions do not call
        // PlaytimeService.of again. The Unit key keeps the effect below from relaunching on
        // recomposition, so start() is not called again while these effects stay composed.
        val service = remember { PlaytimeService.of(context.services) }
        // Start the playtime service once when the shell effects enter composition.
        LaunchedEffect(Unit) { service.start() }
    }
}
