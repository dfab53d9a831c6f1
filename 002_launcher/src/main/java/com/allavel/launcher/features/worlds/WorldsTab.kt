package com.allavel.launcher.features.worlds

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.runtime.Composable

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Singleplayer world manager: lists the instance's saves and offers
 * per-world backups with restore, cross-instance copying and data-pack
 * management.
 *
 * Gated by the [BetaFeature.WORLDS] Beta feature.
 */
object WorldsTab : InstanceTab {
    /**
     * A fixed identifier, kept apart from the translated title so it is the same in every
     * language.
     */
    override val id = "worlds"
    /**
     * Sets the position among instance tabs, compared against the other tabs' order values.
     */
    override val order = 20
    override val title = WorldsStrings.tab
    override val icon = Icons.Outlined.Public

    override val beta = BetaFeature.WORLDS

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) =
        WorldsView(context, instance)
}
