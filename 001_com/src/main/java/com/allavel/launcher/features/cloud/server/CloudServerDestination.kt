package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Destination that opens one server panel on a specific tab.
 */
class CloudServerDestination(
    /** Management id of the server; used for control unless [panelOnly]. */
    val apiId: String,
    val name: String,
    val initialTab: CloudServerTab = CloudServerTab.OVERVIEW,
    /** Original server id; used for control when [panelOnly]. */
    val identifier: String = "",
    /** True when the server has no management copy and is controlled through [identifier]. */
    val panelOnly: Boolean = false,
) : Destination {
    // Keyed by identifier, falling back to apiId when it is blank.
    override val key: String = "hosting:cloud-server:${identifier.ifBlank { apiId }}"
    /**
     * Matches the "hosting" prefix used in key.
     */
    override val featureId: String = "hosting"

    /** The id used to control this server. */
    val controlId: String get() = if (panelOnly) identifier else apiId

    @Composable
    override fun Content(context: FeatureContext) = CloudServerScreen(context, this)

    companion object {
        // A server with a null id has no management copy, so it opens panel-only and is controlled
        // through its identifier.
        fun of(
            server: com.allavel.launcher.features.hosting.cloud.CloudServer,
            tab: CloudServerTab = CloudServerTab.OVERVIEW,
        ) = CloudServerDestination(server.apiId, server.name, tab, server.identifier, panelOnly = server.id == null)

        // Summaries are never panel-only, so control always goes through apiId.
        fun of(server: ServerSummary, tab: CloudServerTab = CloudServerTab.OVERVIEW) =
            CloudServerDestination(server.apiId, server.name, tab, server.identifier, panelOnly = false)
    }
}
