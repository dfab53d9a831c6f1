package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Opens a cloud server's screen at [initialTab]. */
class CloudServerDestination(
    val apiId: String,
    val name: String,
    val initialTab: CloudServerTab = CloudServerTab.OVERVIEW,
    val identifier: String = "",
    val panelOnly: Boolean = false,
) : Destination {
    /**
     * Keyed by identifier when it is non-blank, else by apiId. A default-empty identifier
     * therefore keys the screen by apiId.
     */
    override val key: String get() = "hosting:cloud-server:" + identifier.ifBlank { apiId }
    override val featureId: String = "hosting"

    /**
     * Panel-only servers are controlled by their identifier; all others by apiId. A panel-only
     * destination with a blank identifier gets an empty controlId.
     */
    val controlId: String get() = if (panelOnly) identifier else apiId

    companion object {
        /**
         * A CloudServer with no id is treated as panel-only.
         */
        fun of(server: CloudServer, tab: CloudServerTab = CloudServerTab.OVERVIEW) =
            CloudServerDestination(
                apiId = server.apiId,
                name = server.name,
                initialTab = tab,
                identifier = server.identifier,
                panelOnly = server.id == null,
            )

        /**
         * Destinations built from a ServerSummary are never panel-only.
         */
        fun of(server: ServerSummary, tab: CloudServerTab = CloudServerTab.OVERVIEW) =
            CloudServerDestination(server.apiId, server.name, tab, server.identifier)
    }

    @Composable
    override fun Content(context: FeatureContext) = CloudServerScreen(context, this)
}
