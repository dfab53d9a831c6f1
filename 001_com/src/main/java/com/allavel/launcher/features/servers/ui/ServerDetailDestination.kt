package com.allavel.launcher.features.servers.ui

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Detail page for a single server listing. */
internal class ServerDetailDestination(private val listing: ServerListing) : Destination {
    /**
     * Built from the listing's own key, so opening the same listing twice gives equal destination
     * keys.
     */
    override val key: String = "server:${listing.key}"
    override val featureId: String = "servers"

    @Composable
    override fun Content(context: FeatureContext) = ServerDetailScreen(context, listing)
}
