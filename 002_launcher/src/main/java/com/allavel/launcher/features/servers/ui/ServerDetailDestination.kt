/*
 * Wraps one server listing as a shell destination that shows its detail screen under the servers
 * feature.
 */
package com.allavel.launcher.features.servers.ui

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class ServerDetailDestination(
    private val listing: ServerListing,
) : Destination {
    /**
     * Derived from the listing's key: a listing keyed abc gives server:abc.
     */
    override val key: String = "server:${listing.key}"
    override val featureId: String = "servers"

    @Composable
    override fun Content(context: FeatureContext) {
        ServerDetailScreen(context, listing)
    }
}
