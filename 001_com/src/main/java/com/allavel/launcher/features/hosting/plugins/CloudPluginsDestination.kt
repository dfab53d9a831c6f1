/*
 * Gives the hosting feature a destination that renders the plugin screen for one Cloud server with
 * the shell's context.
 */
package com.allavel.launcher.features.hosting.plugins

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Destination Hosting : plugins d'un serveur Cloud. */
class CloudPluginsDestination(val server: CloudServer) : Destination {
    /**
     * The key includes the server's apiId, so each Cloud server gets its own destination key.
     */
    override val key = "hosting:cloud-plugins:${server.apiId}"
    override val featureId = "hosting"

    @Composable
    override fun Content(context: FeatureContext) = CloudPluginsScreen(context, server)
}
