package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.HowToVote
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.i18n.Language

// Header actions: favourite toggle, plus an add-to-instance shortcut when the server is joinable.
@Composable
private fun RowScope.serverDetailHeaderActions(
    module: ServersModule,
    listing: ServerListing,
) {
    FavoriteButton(module, listing)
    // The add button needs an address and is hidden when the join requirement is Unsupported.
    listing.address
        ?.takeUnless { listing.requirement is JoinRequirement.Unsupported }
        ?.let { address -> AddToInstanceButton(listing.name, address) }
}

/**
 * Each stat pill appears only when its value is known, so the row shrinks for sparse listings.
 */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.serverDetailHeroContent(
    live: LiveView,
    listing: ServerListing,
    language: Language,
) {
    Row(
        modifier = Modifier.padding(top = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(live.online)
        Spacer(Modifier.width(6.dp))
        Text(
            when (live.online) {
                true -> ServersStrings.online()
                false -> ServersStrings.offline()
                // Null means the status is not known yet. The label reads as pinging while a ping
                // is running, and is blank otherwise.
                null -> if (live.pinging) ServersStrings.pinging() else ""
            },
            style = MaterialTheme.typography.labelMedium,
        )
    }
    live.players?.let { best ->
        val capacity = live.max
        StatPill(
            Icons.Outlined.Group,
            if (capacity != null && capacity > 0) {
                ServersStrings.players.resolve(language, best, capacity)
            } else {
                ServersStrings.playersOnly.resolve(language, best)
            },
        )
    }
    listing.versionLabel?.let { StatPill(Icons.Outlined.Tag, it) }
    live.latencyMs?.let { ms ->
        StatPill(Icons.Outlined.NetworkCheck, ServersStrings.latency.resolve(language, ms), tintColor = latencyTint(ms))
    }
    regionLabel(listing.country, listing.region)?.let { StatPill(Icons.Outlined.Public, it) }
    listing.votes?.let { StatPill(Icons.Outlined.HowToVote, ServersStrings.votes.resolve(language, it)) }
    // A follower count of zero is hidden, unlike votes, which show whenever they are present.
    listing.followers?.takeIf { it > 0 }?.let {
        StatPill(Icons.Outlined.Group, ServersStrings.followers.resolve(language, it))
    }
}
