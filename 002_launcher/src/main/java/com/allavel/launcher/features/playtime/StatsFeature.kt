package com.allavel.launcher.features.playtime

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Nav feature showing playtime statistics.
 *
 * Beta-gated behind [BetaFeature.PLAYTIME_STATS].
 */
object StatsFeature : Feature {
    override val id: String = "stats"
    override val order: Int = 75
    override val title: Tr = PlaytimeStrings.title
    override val icon: ImageVector = Icons.Outlined.BarChart
    override val selectedIcon: ImageVector = Icons.Filled.BarChart
    override val beta: BetaFeature = BetaFeature.PLAYTIME_STATS

    @Composable
    override fun Content(context: FeatureContext) {
        StatsScreen(context = context)
    }

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // Start the playtime service once when the shell effects enter composition.
        val playtime = remember { PlaytimeService.of(context.services) }
        // The Unit key stops recomposition from relaunching start(); only leaving and re-entering
        // composition runs it again.
        LaunchedEffect(Unit) { playtime.start() }
    }
}
