package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.ui.shell.FeatureContext

@Composable
private fun Hero(context: FeatureContext, listing: ServerListing) {
    // Keyed on context.services, so the module lookup reruns only when the services change, not on
    // every recomposition.
    val module = remember(context.services) { ServersModule.of(context.services) }
    val live = module.rememberLive(listing)
    val language = LocalLanguage.current
    val compact = context.windowSize.isCompact()
    Card(
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The dot here only shows status. Toggling is off and the handler is a no-op.
                OnlineDot(
                    reachability = live.reachability,
                    sample = live.sample,
                    toggleable = false,
                    onToggle = {},
                )
                // The weight lets the host label take the leftover width, which keeps the status
                // chip at the row's end.
                Text(
                    text = listing.endpoint.hostLabel,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                StatusChip(
                    reachability = live.reachability,
                    players = live.sample?.players,
                )
            }
            VitalsRow(
                sample = live.sample,
                reachability = live.reachability,
            )
            StatusSubline(
                reachability = live.reachability,
                sample = live.sample,
            )
            JoinButton(listing = listing, context = context)
        }
    }
}

/** Shared label + icon layout for the detail screen's buttons. */
@Composable
internal fun ButtonContent(
    icon: ImageVector,
    text: String,
) {
    // The icon has no content description because the text beside it already labels the button.
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(text)
}

// ===== Sections ===========================================================

@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
            content = content,
        )
    }
}

@Composable
private fun AboutCard(
    listing: ServerListing,
    loading: Boolean,
) {
    SectionCard {
        Text(
            TextCatalog.Servers.AboutTitle,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        when {
            // A non-blank description always wins, even while loading. The loading text appears
            // only while there is no description to show.
            !listing.description.isNullOrBlank() ->
                MapMarkup(
                    text = listing.description,
                    modifier = Modifier.padding(top = 8.dp),
                )
            loading ->
                Text(
                    TextCatalog.Servers.LoadingablePlaceholder,
                    modifier = Modifier.padding(top = 8.dp),
                )
            else ->
                Text(
                    TextCatalog.Servers.SummaryPlaceholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
        }
    }
}

@Composable
private fun LiveStatusCard(
    module: ServersModule,
    listing: ServerListing,
) {
    // No live-status card is drawn for a listing without an address or with an unsupported join
    // requirement. Both returns come before the ping request, so those listings are never pinged
    // from here.
    val address = listing.address ?: return
    if (listing.requirement is JoinRequirement.Unsupported) return
    val pings by module.pings.state.collectAsState()
    // Keyed on the address, so the ping is requested once per address and again only if the
    // address changes, not on every recomposition.
    LaunchedEffect(address) { module.pings.request(address) }
    val language = LocalLanguage.current
    SectionCard {
        Text(
            TextCatalog.Servers.LiveStatusTitle,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // A missing entry means no ping result has arrived yet. The else branch below shows a
        // spinner for that case.
        val reachability = pings[address]
        val sample = reachability?.sampleValue()
        if (sample != null) {
            // The version row is left out when the sample carries no version. The players and ping
            // rows always appear.
            sample.version?.let {
                StatsRow(
                    TextCatalog.Servers.Versions,
                    it,
                    paddingTop = 12.dp,
                )
            }
            StatsRow(
                TextCatalog.Servers.Players,
                sample.players.display,
                paddingTop = 12.dp,
            )
            // Latency is cut to whole milliseconds, so 42.9 ms shows as 42.
            StatsRow(
                TextCatalog.Servers.PingLabel,
                TextCatalog.Servers.ping(sample.latency.inWholeMilliseconds),
                paddingTop = 12.dp,
            )
            if (sample.samplePlayers.isNotEmpty()) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                ) {
                    Text(
                        TextCatalog.Servers.PlayersOnline,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Only the sampled player names are listed, so this may be fewer than the
                    // player count above.
                    Text(
                        sample.samplePlayers.joinToString("  •  "),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        } else {
            // Reachable with no sample adds nothing under the title. An unreachable result shows
            // its reason in the app language instead of stats.
            when (val r = reachability) {
                null ->
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier =
                            Modifier
                                .padding(top = 12.dp)
                                .size(20.dp),
                    )
                is Reachability.Unreachable ->
                    Text(
                        r.reason.localized(Locale.fromAppLanguage(language)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                is Reachability.Reachable -> {
                }
            }
        }
    }
}

@Composable
private fun DetailsCard(listing: ServerListing) {
    val language = LocalLanguage.current
    SectionCard {
        Text(
            TextCatalog.Servers.DetailsTitle,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The default port 25565 is left off the address. Host "mc.local" with port 25565 shows
        // "mc.local", and with port 25566 shows "mc.local:25566".
        StatsRow(
            TextCatalog.Servers.Player,
            listing.endpoint.host + listing.endpoint.port.let { if (it == 25565) "" else ":$it" },
            paddingTop = 12.dp,
        )
    }
}

@Composable
private fun StatsRow(
    label: String,
    value: String,
    paddingTop: androidx.compose.ui.unit.Dp,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = paddingTop),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Label and value each take half the row through equal weights. The value is end-aligned
        // so it sits against the right edge.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}
