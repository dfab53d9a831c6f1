package com.allavel.launcher.features.worlds

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.runtime.Composable

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The instance-detail "Worlds" tab. The view in [WorldsView] owns all
 * presentation.
 *
 * Hidden behind [BetaFeature.WORLDS].
 */
object WorldsTab : InstanceTab {
    override val id = "worlds"
    /**
     * Sort value that places this tab among the other instance tabs.
     */
    override val order = 20
    override val title = WorldsStrings.tab
    override val icon = Icons.Outlined.Public
    /**
     * Ties the tab to the WORLDS beta flag, which the host reads to decide whether the tab shows.
     */
    override val beta = BetaFeature.WORLDS

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) {
        WorldsView(context, instance)
    }
}
