package com.allavel.launcher.features.hosting.plugins

import androidx.compose.runtime.Composable

import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Navigation destination for the plugin screen of one server. */
class PluginsDestination(val serverId: String) : Destination {
    /**
     * Embedding serverId gives each server's plugin screen its own key.
     */
    override val key: String = "hosting:plugins:$serverId"
    /**
     * This ties the screen to the hosting feature.
     */
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) = PluginsScreen(context, serverId)
}
