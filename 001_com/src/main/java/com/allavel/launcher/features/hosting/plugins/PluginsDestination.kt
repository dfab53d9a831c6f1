/*
 * Shell destination that shows the plugins screen for one server, passing along the feature
 * context it receives.
 */
package com.allavel.launcher.features.hosting.plugins

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class PluginsDestination(val serverId: String) : Destination {
    /**
     * Including serverId gives each server's plugins destination its own key.
     */
    override val key: String = "hosting:plugins:$serverId"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) =
        PluginsScreen(context = context, serverId = serverId)
}
