/*
 * Renders one server listing as a clickable card that opens the server's detail page, showing
 * catalogue data corrected by live ping results. rememberLive subscribes to the shared ping state,
 * asks for one ping per address and folds the result over the listing's own values. ServerCard
 * reads that merged view for the status dot, body text and pills. FavoriteButton and JoinButton
 * read shared module state: the favorites store and the install task registered under the
 * listing's key. Every card for the same server therefore shows the same star and the same
 * progress. JoinButton owns a local flag that keeps the join dialog composed until the dialog
 * dismisses itself.
 */
package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.HowToVote
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.PingState
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.focusRing

/** Merges the static data from the catalogue with what an actual ping reports. */
@Composable
fun rememberLive(module: ServersModule, listing: ServerListing): LiveView {
    // Collecting the whole ping map means this recomposes whenever any server's ping entry
    // changes, not only this listing's.
    val pings by module.pings.state.collectAsState()
    val address = listing.address
    // Keyed on the address alone, so a ping is requested again only when the address changes.
    // Listings without an address or marked Unsupported are never pinged.
    LaunchedEffect(address) {
        if (address != null && listing.requirement !is JoinRequirement.Unsupported) {
            module.pings.request(address)
        }
    }
    // The map is indexed by module.pings.key rather than by the raw address, so lookups must go
    // through the same function the store uses. A null address yields a null ping.
    val ping = address?.let { pings[module.pings.key(it)] }
    // Only an Online result carries a status. For Offline, Loading or no entry, status is null and
    // every live field below falls back.
    val status = (ping as? PingState.Online)?.status
    // A live result overrides the catalogue in both directions: a listing marked online but pinged
    // Offline shows as offline. Loading or a missing entry keeps listing.online.
    val online = when (ping) {
        is PingState.Online -> true
        is PingState.Offline -> false
        else -> listing.online
    }
    // Player counts prefer the ping and fall back to the catalogue. Latency exists only from a
    // ping, so it stays null unless the server answered.
    return LiveView(
        online = online,
        players = status?.playersOnline ?: listing.playersOnline,
        max = status?.playersMax ?: listing.playersMax,
        latencyMs = status?.latencyMs,
        status = status,
        pinging = ping is PingState.Loading,
    )
}

@Composable
fun ServerCard(
    context: FeatureContext,
    listing: ServerListing,
    modifier: Modifier = Modifier
) {
    // Keyed on the services instance, so the module is looked up again only if that instance
    // changes.
    val module = remember(context.services) { ServersModule.of(context.services) }
    val live = rememberLive(module, listing)
    val language = LocalLanguage.current

    // A click anywhere outside the inner buttons opens the detail screen. The inner buttons
    // consume their own clicks.
    Card(
        onClick = { context.navigator.push(ServerDetailDestination(listing)) },
        modifier = modifier
            .fillMaxWidth()
            .focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // When the listing has its own icon URL, the favicon is dropped even if the ping
                // supplied one.
                ServerIcon(
                    url = listing.iconUrl,
                    // The server's own favicon, as a fallback when the listing has no icon.
                    favicon = live.status?.favicon.takeIf { listing.iconUrl == null },
                    size = 56.dp
                )
                Spacer(Modifier.width(12.dp))
                // Weight 1 lets the text take all the width left between the fixed 56 dp icon and
                // the star.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(live.online)
                        Spacer(Modifier.width(7.dp))
                        Text(
                            listing.name,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The MOTD stands in when the listing has a blank summary.
                    val body = listing.summary.takeIf { it.isNotBlank() }
                        ?: live.status?.motdPlain.orEmpty()
                    Text(
                        body,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        // Keep a reserve of two lines even when a listing has no body.
                        minLines = 2
                    )
                }
                // FavoriteButton draws nothing for listings without an address or marked
                // Unsupported, so the row can end with no star.
                FavoriteButton(module, listing)
            }
            // Room for two rows of pills; the height is measured from the label text style,
            // with a floor of 14 dp.
            val density = LocalDensity.current
            // Worked number: a 16 sp line height at density 1 and font scale 1 gives 16 dp, so one
            // pill is 24 dp and the reserved block is 2 × 24 + 6 = 54 dp.
            val pillText = MaterialTheme.typography.labelMedium.lineHeight
            // The 14 dp floor keeps each pill at least 22 dp tall when the style's line height is
            // small.
            val pillHeight = maxOf(with(density) { pillText.toDp() }, 14.dp) + 8.dp
            val rowGap = 6.dp
            // With maxLines 2, pills that do not fit in two rows are dropped. Child order decides
            // which survive: source badges first, votes last.
            FlowRow(
                modifier = Modifier.heightIn(min = pillHeight * 2 + rowGap),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                // Centres the pills within each row.
                itemVerticalAlignment = Alignment.CenterVertically,
                maxLines = 2
            ) {
                SourceBadges(listing)
                // The players pill appears only when some count is known. A max of null or 0
                // switches to the count-only text, so 12 players with max 0 shows just 12.
                live.players?.let { online ->
                    val max = live.max
                    StatPill(
                        Icons.Outlined.Group,
                        if (max != null && max > 0) {
                            ServersStrings.players.resolve(language, online, max)
                        } else {
                            ServersStrings.playersOnly.resolve(language, online)
                        }
                    )
                }
                listing.versionLabel?.let { StatPill(Icons.Outlined.Tag, it) }
                // When regionLabel yields null for this country and region, no pill is drawn.
                regionLabel(listing.country, listing.region)?.let {
                    StatPill(Icons.Outlined.Public, it)
                }
                // latencyMs is non-null only after an Online ping, so this pill never shows
                // catalogue data.
                live.latencyMs?.let { ms ->
                    StatPill(
                        Icons.Outlined.NetworkCheck,
                        ServersStrings.latency.resolve(language, ms),
                        tint = latencyTint(ms)
                    )
                }
                // What the client needs to join: a modpack, or a mod loader for modded servers.
                when (val need = listing.requirement) {
                    is JoinRequirement.Modpack -> StatPill(
                        Icons.Outlined.Inventory2,
                        ServersStrings.modpack()
                    )
                    is JoinRequirement.Game -> if (need.modded) {
                        // The listing's own modloader text wins. Otherwise the pill uses the
                        // requirement's loader display name, or an empty string when there is
                        // none.
                        StatPill(
                            Icons.Outlined.Extension,
                            listing.modloader ?: need.loader?.displayName.orEmpty()
                        )
                    }
                    else -> Unit
                }
                // Null and zero vote counts are both hidden.
                listing.votes?.takeIf { it > 0 }?.let {
                    StatPill(Icons.Outlined.HowToVote, ServersStrings.votes.resolve(language, it))
                }
            }
            // The weighted spacer pushes every secondary action to the right edge, whichever of
            // them are present.
            Row(verticalAlignment = Alignment.CenterVertically) {
                JoinButton(context, listing)
                Spacer(Modifier.weight(1f))
                // Adding to an instance uses the same guard as the star and the ping: an address
                // is required and Unsupported is excluded.
                listing.address?.takeIf {
                    listing.requirement !is JoinRequirement.Unsupported
                }?.let { AddToInstanceButton(listing.name, it) }
                // Opens the voting page in the browser.
                listing.listingFrom(ServerSource.ANYSERVER)?.pageUrl?.let { url ->
                    TooltipIconButton(
                        Icons.Outlined.HowToVote,
                        ServersStrings.voteHint(),
                        onClick = { DesktopIntegration.openUrl(url) }
                    )
                }
                // Opens the Modrinth page in the browser.
                listing.listingFrom(ServerSource.MODRINTH)?.pageUrl?.let { url ->
                    TooltipIconButton(
                        Icons.AutoMirrored.Outlined.OpenInNew,
                        ServersStrings.openOnModrinth(),
                        onClick = { DesktopIntegration.openUrl(url) }
                    )
                }
            }
        }
    }
}

/** The star: adds the server to the favorites or removes it again. */
@Composable
fun FavoriteButton(module: ServersModule, listing: ServerListing) {
    // Both early returns happen before any state is collected, so hidden stars subscribe to
    // nothing.
    val address = listing.address ?: return
    if (listing.requirement is JoinRequirement.Unsupported) return
    val notifier = LocalAppServices.current.notifier
    val favorites by module.store.state.collectAsState()
    // Stored favorites hold the address as a string. Addresses differing only in letter case count
    // as the same favorite.
    val existing = favorites.favorites.firstOrNull {
        it.address.equals(address.toString(), ignoreCase = true)
    }
    // An outline star that turns into a filled one in the accent colour once saved.
    TooltipIconButton(
        if (existing != null) Icons.Filled.Star else Icons.Outlined.StarBorder,
        if (existing != null) ServersStrings.unfavorite() else ServersStrings.favorite(),
        onClick = {
            if (existing != null) {
                // Removal goes by the stored entry's id and shows no notification.
                module.store.removeFavorite(existing.id)
            } else if (module.store.addFavorite(listing.name, address) != null) {
                notifier.info(UiText.of(ServersStrings.favoriteAdded, listing.name))
            }
        },
        tint = if (existing != null) MaterialTheme.extended.accent else null
    )
}

/**
 * The join button: shows install progress, or why the server cannot be joined.
 */
@Composable
fun JoinButton(
    context: FeatureContext,
    listing: ServerListing,
    modifier: Modifier = Modifier,
    /** Wider padding, for a more prominent button. */
    large: Boolean = false
) {
    // Same lookup as in ServerCard, so the card and its button resolve the module from the same
    // services.
    val module = remember(context.services) { ServersModule.of(context.services) }
    // The dialog flag is per button instance. Another button for the same listing has its own
    // flag.
    var open by remember { mutableStateOf(false) }
    // The install task is keyed by the listing, not by this button.
    val task = context.services.tasks.rememberTask(ServersModule.installKey(listing.key)).value
    // An active task is checked before the requirement, so progress shows even for a listing that
    // would otherwise be Unsupported.
    val need = listing.requirement

    when {
        // While an install runs, the button shows its progress and reopens the dialog.
        task != null -> {
            // A null fraction switches the spinner to indeterminate mode and drops the percentage
            // from the label.
            val fraction = task.fraction
            FilledTonalButton(
                onClick = { open = true },
                modifier = modifier
            ) {
                if (fraction != null) {
                    CircularProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.extended.accent
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.extended.accent
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The percentage is truncated, not rounded: a fraction of 0.457 shows as the stage
                // text followed by two spaces and 45%. With no stage and no fraction, the label is
                // empty.
                Text(
                    task.stage?.text().orEmpty() + fraction?.let { "  ${(it * 100).toInt()}%" }.orEmpty(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The full reason is in the tooltip; the button text is cut to one line.
        need is JoinRequirement.Unsupported -> {
            // The button is disabled, so the tooltip wraps it to keep the full reason reachable on
            // hover.
            Tooltip(need.reason()) {
                // Disabled with a no-op click, so this branch never sets open.
                OutlinedButton(
                    onClick = {},
                    modifier = modifier.widthIn(max = 280.dp),
                    enabled = false,
                    colors = ButtonDefaults.outlinedButtonColors()
                ) {
                    Icon(Icons.Outlined.Block, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        need.reason(),
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        else -> {
            // Only a Modpack requirement whose pack has no installed instance changes the label.
            // Game requirements always read as a plain join.
            val label = when {
                // A modpack that is not installed yet gets installed before joining.
                need is JoinRequirement.Modpack && module.installedModpackInstance(need) == null ->
                    ServersStrings.installAndJoin()
                else -> ServersStrings.join()
            }
            // The large flag only swaps in 24/12 dp padding. The label, icon and click stay the
            // same.
            AccentButton(
                label, { open = true }, modifier, Icons.AutoMirrored.Outlined.Login,
                contentPadding = if (large) PaddingValues(horizontal = 24.dp, vertical = 12.dp)
                else ButtonDefaults.ContentPadding
            )
        }
    }

    // Both the progress button and the join button open the same dialog. Its dismiss callback
    // clears the flag, which removes it from composition.
    if (open) JoinDialog(context, listing) { open = false }
}
