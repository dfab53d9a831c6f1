/*
 * Shows the full detail screen for one server listing and keeps it current while it is open.
 * ServerDetailScreen starts with the listing it was given and re-fetches it in the background
 * through freshListing: the primary part first, then each linked twin, merged with
 * ServerFeed.combine. Whatever is loaded feeds the header, the hero and the About, Live status and
 * Details cards. On wide windows those cards sit in two weighted columns; otherwise they stack.
 * The hero reads live data through rememberLive, while LiveStatusCard reads the shared ping state
 * map of ServersModule and asks for a ping whenever its address appears or changes.
 */
package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.HowToVote
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.VersionPredicates
import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.discover.ui.DiscoverFormat
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.PingState
import com.allavel.launcher.features.servers.ServerFeed
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.prettyCategory
import com.allavel.launcher.features.servers.protocol.MinecraftText
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerStatus
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.InfoRow
import com.allavel.launcher.ui.components.RemoteImage
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.richtext.MarkdownView
import com.allavel.launcher.ui.richtext.RichTextStyle
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.WindowSizeClass
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsFirst

// Server detail screen: loads a fresh copy of the listing in the background, lays out
// the header, the hero, the error banner and the cards, and adds a scrollbar.
@Composable
internal fun ServerDetailScreen(context: FeatureContext, initial: ServerListing) {
    // Keyed on context.services, so the module lookup runs again only when the services object
    // changes, not on every recomposition.
    val module = remember(context.services) { ServersModule.of(context.services) }

    // Re-fetch on open; on failure fall back to `initial` and show an error banner.
    val loaded by produceState<Result<ServerListing>?>(null, initial.key) {
        // Everything sits inside one runCatching, so a throw from the primary fetch turns the
        // whole result into a failure even if the twins would have loaded. Until the producer
        // finishes, the value stays null.
        value = runCatching {
            // The primary is fetched with its linked list emptied, so the fold below adds each
            // twin exactly once. With twins A and B the result is combine(combine(primary,
            // freshA), freshB).
            val primary = freshListing(context, module, initial.copy(linked = emptyList()))
            // Linked twins are refreshed too and merged in; a twin that fails keeps its cached copy.
            initial.linked.fold(primary) { acc, twin ->
                ServerFeed.combine(acc, runCatching { freshListing(context, module, twin) }.getOrElse { twin })
            }
        }
    }
    // Both the still-loading state (null) and a failed load show the listing the screen was opened
    // with, so the page is never empty.
    val listing = loaded?.getOrNull() ?: initial
    // This stays null both while loading and after success, so the error banner appears only once
    // a load has actually failed.
    val loadError = loaded?.exceptionOrNull()
    val scroll = rememberScrollState()
    val language = LocalLanguage.current
    val compact = context.windowSize.isCompact()
    // `wide` is true for any size class that is neither compact nor MEDIUM, so MEDIUM windows
    // still use the single stacked column.
    val wide = !compact && context.windowSize != WindowSizeClass.MEDIUM

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll)
                .padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ScreenHeader(
                listing.name,
                subtitle = listing.address?.toString(),
                navigator = context.navigator,
            ) { headerActions(module, listing) }

            // The hero gets the merged listing, so its banner, chips and buttons update when the
            // background refresh lands.
            Hero(context, listing)
            loadError?.let { ErrorBanner(it.toUiText().text()) }

            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // With weights 1.6 and 1, the About column takes 1.6/2.6, or about 62%, of the
                    // width left after the 16dp gap, and the status column takes the rest.
                    Column(Modifier.weight(1.6f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // `loading` is true only before the producer sets a value; after a failure
                        // it is false, so the card shows "no description" instead of spinning
                        // forever.
                        AboutCard(listing, loading = loaded == null)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        LiveStatusCard(module, listing)
                        DetailsCard(listing, language)
                    }
                }
            } else {
                // On narrow layouts live status and details come before the About text, so the
                // short facts sit above a possibly long description.
                LiveStatusCard(module, listing)
                DetailsCard(listing, language)
                AboutCard(listing, loading = loaded == null)
            }
        }
        // The scrollbar is a sibling of the scrolling Column inside the Box and shares its scroll
        // state, so it stays pinned to the right edge while the content moves.
        VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** Pull one part's freshest listing. A favorite is returned as it is. */
private suspend fun freshListing(context: FeatureContext, module: ServersModule, part: ServerListing): ServerListing =
    when (part.source) {
        // Modrinth fields the caller already holds win over the fresh copy. For example, a
        // non-empty cached categories list is kept, and only an empty one is replaced by the
        // fetched categories; banner and creation time likewise fall back only when null.
        ServerSource.MODRINTH -> {
            val v3 = context.services.modrinth.projectV3(part.sourceId)
            val fresh = ServerListing.fromModrinth(null, v3)
            fresh.copy(
                bannerUrl = part.bannerUrl ?: fresh.bannerUrl,
                categories = part.categories.ifEmpty { fresh.categories },
                createdAt = part.createdAt ?: fresh.createdAt,
            )
        }
        // The source id is parsed with toLong, so a non-numeric id throws here. For the primary
        // that fails the whole load; for a twin, the caller's getOrElse keeps the cached twin.
        ServerSource.ANYSERVER -> ServerListing.fromAnyServer(module.anyServer.server(part.sourceId.toLong()))
        // Favorites make no network call and come back unchanged, so a favorite-only listing
        // always "succeeds" with its stored data.
        ServerSource.FAVORITE -> part
    }

/**
 * Wraps the hero content in an extra-large card. It looks up its own module instance and live
 * view, so the hero does not depend on the screen passing them down.
 */
@Composable
private fun Hero(context: FeatureContext, listing: ServerListing) {
    val module = remember(context.services) { ServersModule.of(context.services) }
    val live = rememberLive(module, listing)
    val language = LocalLanguage.current
    val compact = context.windowSize.isCompact()
    Card(
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        heroContent(listing, compact, live, language, context)
    }
}

// Hero section of the server detail card: a banner, the icon, the source badges,
// the summary, and two rows of chips.
@Composable
internal fun ColumnScope.heroContent(
    listing: ServerListing,
    compact: Boolean,
    live: LiveView,
    language: Language,
    context: FeatureContext,
) {
    Column {
        // The banner is skipped when its URL equals the icon URL, so the same image is not drawn
        // both as banner and icon. A null banner draws nothing.
        listing.bannerUrl
            ?.takeIf { it != listing.iconUrl }
            ?.let { bannerUrl ->
                RemoteImage(
                    url = bannerUrl,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (compact) 120.dp else 180.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                )
            }
        // On compact widths the icon is aligned to the top, so a tall text column beside it does
        // not push the icon to the middle.
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = if (compact) Alignment.Top else Alignment.CenterVertically,
        ) {
            // Icône de l'enregistrement ; à défaut, le favicon diffusé par le
            // statut du serveur.
            ServerIcon(
                url = listing.iconUrl,
                size = if (compact) 64.dp else 88.dp,
                favicon = if (listing.iconUrl == null) live.status?.favicon else null,
            )
            // This fixed 16dp gap and the weight(1f) text column let the icon keep its 64 or 88dp
            // size while the text takes all remaining width.
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A listing known only as a favorite gets no badge row at all; one non-favorite
                // source is enough to show it.
                if (listing.sources.any { it != ServerSource.FAVORITE }) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SourceBadges(listing)
                    }
                }
                // A blank summary is skipped entirely instead of leaving an empty Text; a long one
                // is cut to three lines with an ellipsis.
                if (listing.summary.isNotBlank()) {
                    Text(
                        text = listing.summary,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Chips de statut.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { heroStatusChips(live, listing, language) }
                // Chips d'action.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) { heroActionChips(context, listing) }
            }
        }
    }
}

// Header actions: favourite toggle, plus an add-to-instance shortcut when the server is joinable.
@Composable
private fun RowScope.headerActions(
    module: ServersModule,
    listing: ServerListing,
) {
    // The favourite button is always shown; the add-to-instance button needs both an address and a
    // requirement other than Unsupported.
    FavoriteButton(module, listing)
    listing.address
        ?.takeUnless { listing.requirement is JoinRequirement.Unsupported }
        ?.let { address -> AddToInstanceButton(listing.name, address) }
}

/**
 * Fills the hero's status chips: an online dot and label, then pills for players, version,
 * latency, region, votes and followers, each shown only when its value exists.
 */
@Composable
private fun FlowRowScope.heroStatusChips(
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
                // While the online state is unknown and no ping is running, the label is an empty
                // string, so only the dot is drawn.
                null -> if (live.pinging) ServersStrings.pinging() else ""
            },
            style = MaterialTheme.typography.labelMedium,
        )
    }
    // A capacity of 0 or null falls back to the players-only wording. For example, 12 players with
    // max 0 gives playersOnly(12) instead of a "12 of 0" style text.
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
        StatPill(Icons.Outlined.NetworkCheck, ServersStrings.latency.resolve(language, ms), tint = latencyTint(ms))
    }
    regionLabel(listing.country, listing.region)?.let { StatPill(Icons.Outlined.Public, it) }
    // Votes are shown whenever present, even at zero, while followers below are hidden at zero.
    listing.votes?.let { StatPill(Icons.Outlined.HowToVote, ServersStrings.votes.resolve(language, it)) }
    listing.followers?.takeIf { it > 0 }?.let {
        StatPill(Icons.Outlined.Group, ServersStrings.followers.resolve(language, it))
    }
}

// Action row of the server hero: join, copy address and the external links.
// The caller's FlowRow wraps the buttons onto further rows when the width runs out.
@Composable
private fun FlowRowScope.heroActionChips(
    context: FeatureContext,
    listing: ServerListing,
) {
    // The join button always comes first, so it keeps the leading place when the FlowRow wraps.
    JoinButton(context, listing, large = true)
    val address = listing.address
    if (address != null) {
        // The click lambda is remembered per address and context, so the button gets the same
        // lambda object across recompositions. A click copies the address text and then posts an
        // info notice.
        val onCopy =
            remember(address, context) {
                {
                    DesktopIntegration.copyToClipboard(address.toString())
                    context.services.notifier.info(UiText.of(ServersStrings.addressCopied))
                }
            }
        OutlinedButton(onClick = onCopy) {
            ButtonContent(Icons.Outlined.ContentCopy, ServersStrings.copyAddress())
        }
    }
    // External page links.
    listing.listingFrom(ServerSource.ANYSERVER)?.pageUrl?.let { url ->
        val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
        OutlinedButton(onClick = onOpen) {
            ButtonContent(Icons.Outlined.HowToVote, ServersStrings.vote())
        }
    }
    // Uses the Modrinth part's own page URL, so a listing merged from several sources can show
    // both this button and the vote button.
    listing.listingFrom(ServerSource.MODRINTH)?.pageUrl?.let { url ->
        val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
        OutlinedButton(onClick = onOpen) {
            ButtonContent(ModrinthMark, ServersStrings.openOnModrinth())
        }
    }
    // The Discord, website and store buttons each appear only when their URL is non-null, in this
    // fixed order after the source links.
    listing.discordUrl?.let { url ->
        val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
        OutlinedButton(onClick = onOpen) {
            ButtonContent(Icons.Outlined.Forum, ServersStrings.discord())
        }
    }
    listing.websiteUrl?.let { url ->
        val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
        OutlinedButton(onClick = onOpen) {
            ButtonContent(Icons.Outlined.Language, ServersStrings.website())
        }
    }
    listing.storeUrl?.let { url ->
        val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
        OutlinedButton(onClick = onOpen) {
            ButtonContent(Icons.Outlined.ShoppingCart, ServersStrings.store())
        }
    }
}

/** Shared label + icon layout for the detail screen's buttons. */
@Composable
internal fun ButtonContent(
    icon: ImageVector,
    text: String,
) {
    // The icon has no content description because the text beside it already carries the label for
    // accessibility.
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(text)
}

// ===== Sections ===========================================================

@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Gives every section the same full-width card, 18dp padding and 12dp spacing between items.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
private fun AboutCard(listing: ServerListing, loading: Boolean) {
    SectionCard {
        SectionTitle(ServersStrings.about())
        val description = listing.description
        // A real description always wins. The spinner shows only while the first load is still
        // running; after that a missing or blank description becomes the "no description" text.
        if (!description.isNullOrBlank()) {
            MarkdownView(description, ImagePolicy.AnyHost, style = RichTextStyle.Embedded)
        } else if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, strokeWidth = 2.dp)
        } else {
            Text(ServersStrings.noDescription(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        val shots = listing.screenshots
        if (shots.isNotEmpty()) {
            SectionTitle(ServersStrings.screenshots(), Modifier.padding(top = 6.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // No more than 12 screenshots are drawn, in a horizontally scrolling row with its
                // own scroll state, separate from the page scroll.
                shots.take(12).forEach { url ->
                    // 16:9 card.
                    RemoteImage(url, Modifier.width(240.dp).height(135.dp))
                }
            }
        }
    }
}

// Card showing the latest ping result for a server: a spinner while pinging,
// an error row when offline, or the status details when online.
@Composable
private fun LiveStatusCard(module: ServersModule, listing: ServerListing) {
    // No live-status card is drawn for a listing without an address or with an unsupported join
    // requirement, so those listings are never pinged from here.
    val address = listing.address ?: return
    // The early returns come before collectAsState and LaunchedEffect, so a listing that is
    // skipped here never subscribes to ping state at all.
    if (listing.requirement is JoinRequirement.Unsupported) return
    val language = LocalLanguage.current
    // The ping state is one shared map for all servers; this card reads only the entry for its own
    // address's key.
    val pings by module.pings.state.collectAsState()
    // Keyed on the address, the request runs when the card first appears and again whenever the
    // address changes, not on every recomposition.
    LaunchedEffect(address) { module.pings.request(address) }
    SectionCard {
        SectionTitle(ServersStrings.liveStatus()) { RefreshAction(module, address) }
        Text(
            ServersStrings.liveStatusBody(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A missing entry is treated like Loading, which covers the short time before the request
        // just sent has registered in the map.
        when (val state = pings[module.pings.key(address)]) {
            PingState.Loading, null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(ServersStrings.pinging(), style = MaterialTheme.typography.bodyMedium)
            }
            is PingState.Offline -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.WifiOff,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    ServersStrings.pingFailed(state.message),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is PingState.Online -> {
                val status = state.status
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon gets no URL, so only the favicon from the ping status can fill it.
                    ServerIcon(
                        url = null,
                        size = 48.dp,
                        favicon = status.favicon,
                    )
                    Spacer(Modifier.width(12.dp))
                    MotdPanel(status.motd, Modifier.weight(1f), 6)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { StatusPills(status, language) }
                if (status.sample.isNotEmpty()) {
                    Text(
                        ServersStrings.playerSample(),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) { SampleNames(status) }
                }
            }
        }
    }
}

/**
 * Puts a refresh button in the live-status title. It calls the same request as the card's first
 * ping but passes true as the second argument.
 */
@Composable
private fun RowScope.RefreshAction(module: ServersModule, address: ServerAddress) {
    TooltipIconButton(Icons.Outlined.Refresh, ServersStrings.refreshStatus(), { module.pings.request(address, true) })
}

/**
 * Unlike the hero, this uses the full "players of max" wording whenever max is non-null, even when
 * max is 0. The latency pill is always added because the status always carries a latency.
 */
@Composable
private fun FlowRowScope.StatusPills(status: ServerStatus, language: Language) {
    val online = status.playersOnline
    val max = status.playersMax
    if (online != null) {
        val label = if (max != null) ServersStrings.players.resolve(language, online, max)
        else ServersStrings.playersOnly.resolve(language, online)
        StatPill(Icons.Outlined.Group, label)
    }
    if (status.versionName.isNotBlank()) StatPill(Icons.Outlined.Dns, MinecraftText.plain(status.versionName))
    StatPill(Icons.Outlined.NetworkCheck, ServersStrings.latency.resolve(language, status.latencyMs), tint = latencyTint(status.latencyMs))
}

// Shows at most the first 12 sampled player names.
@Composable
private fun FlowRowScope.SampleNames(status: ServerStatus) {
    // Each sampled name passes through MinecraftText.plain before display, the same way the
    // version name is handled above.
    status.sample.take(12).forEach { StatPill(Icons.Outlined.Group, MinecraftText.plain(it)) }
}

/**
 * Builds the details card. Every row uses a 96dp label width so the values line up in one column,
 * and each row appears only when its data is present.
 */
@Composable
private fun ColumnScope.DetailsCard(
    listing: ServerListing,
    language: Language,
) = SectionCard {
    SectionTitle(ServersStrings.details())

    // 1. Address, plus a backup address only when it's a genuinely different one.
    listing.address?.let { InfoRow(Icons.Outlined.Dns, ServersStrings.address(), it.toString(), labelWidth = 96.dp) }
    // The backup address is compared with the main address's string form, so an identical copy is
    // hidden even though the two are stored as different types.
    listing.secondaryAddress
        ?.takeIf { it != listing.address?.toString() }
        ?.let { InfoRow(Icons.Outlined.Dns, ServersStrings.otherAddress(), it, labelWidth = 96.dp) }

    // 2. What the server requires to join.
    when (val req = listing.requirement) {
        is JoinRequirement.Modpack ->
            InfoRow(Icons.Outlined.Inventory2, ServersStrings.requires(), ServersStrings.modpackNamed(req.projectName), labelWidth = 96.dp)
        is JoinRequirement.Game -> {
            // The version row, unless the supported versions row below already covers the versions.
            if (listing.gameVersions.isEmpty()) {
                // An empty versions list becomes the "any version" label instead of an empty
                // value.
                val versions = req.versions.takeIf { it.isNotEmpty() }?.joinToString(", ")
                InfoRow(Icons.Outlined.Tag, ServersStrings.version(), versions ?: ServersStrings.anyVersionLabel(),
                    labelWidth = 96.dp)
            }
            if (req.modded) {
                // The loader named by the listing is preferred; otherwise the requirement's loader
                // display name is used, and an empty string is used when neither exists.
                InfoRow(Icons.Outlined.Extension, ServersStrings.requires(),
                    ServersStrings.modded(listing.modloader ?: req.loader?.displayName.orEmpty()), labelWidth = 96.dp)
            }
        }
        is JoinRequirement.Unsupported ->
            InfoRow(Icons.Outlined.WifiOff, ServersStrings.requires(), req.reason(), labelWidth = 96.dp)
    }

    // Supported game versions, summarised as a range; the full list can be expanded.
    if (listing.gameVersions.isNotEmpty()) {
        // The expansion state resets itself for each different listing.
        var allExpanded by remember(listing.key) { mutableStateOf(false) }
        val versions = remember(listing.gameVersions) {
            // Each string is parsed with VersionPredicates.parse, and strings that parse to null
            // sort first. The sorted list is remembered per versions list, so it is not sorted
            // again on every recomposition.
            listing.gameVersions.sortedWith(compareBy(nullsFirst(naturalOrder())) { VersionPredicates.parse(it) })
        }
        // With more than one version, the range text is wrapped with the count, e.g. a range over
        // 5 versions is shown with 5; a single version shows the range text alone.
        val versionValue = DiscoverFormat.versionRange(versions)
            .let { if (versions.size > 1) ServersStrings.versionsCount(it, versions.size) else it }
        InfoRow(Icons.Outlined.Tag, ServersStrings.versionRange(), versionValue, labelWidth = 96.dp)
        if (versions.size > 1) {
            // The toggle is local state reset per listing key, so opening another server starts
            // collapsed.
            TextButton(onClick = { allExpanded = !allExpanded }) {
                Icon(if (allExpanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(if (allExpanded) ServersStrings.hideVersions() else ServersStrings.showAllVersions())
            }
            if (allExpanded) {
                // The expanded list reverses the sorted order, so parsed versions run from highest
                // to lowest and unparseable strings come last.
                Text(
                    text = versions.reversed().joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The current modpack version, if the listing carries one.
    listing.modpackVersion?.let { ver ->
        val name = listOfNotNull(listing.modpackName, ver).joinToString(" ")
        // With no modpack name, only the version string is shown, because listOfNotNull drops the
        // missing name before joining.
        InfoRow(Icons.Outlined.Inventory2, ServersStrings.modpackVersion(), name, labelWidth = 96.dp)
    }
    // The maximum number of players on the server.
    listing.playersMax?.takeIf { it > 0 }?.let {
        // "%,d" groups digits using the default locale, so 2000 shows as "2,000" under an English
        // locale.
        InfoRow(Icons.Outlined.Group, ServersStrings.maxPlayers(), "%,d".format(it), labelWidth = 96.dp)
    }
    // The server's languages, as names.
    if (listing.languages.isNotEmpty()) {
        // Each code is turned into a name by languageName below, using the current interface
        // language as the fallback locale.
        InfoRow(
            Icons.Outlined.Translate, ServersStrings.languages(),
            listing.languages.joinToString(", ") { languageName(language, it) },
            labelWidth = 96.dp,
        )
    }
    // Compatible mod loaders, excluding vanilla.
    listing.loaders.filter { it != "vanilla" }.takeIf { it.isNotEmpty() }?.let { loaders ->
        InfoRow(Icons.Outlined.Extension, ServersStrings.loaders(),
            loaders.joinToString(", ") { loaderName(it) }, labelWidth = 96.dp)
    }
    // The server's authentication mode, when published.
    listing.authType?.let { InfoRow(Icons.Outlined.Key, ServersStrings.authMode(), it, labelWidth = 96.dp) }
    // When the listing was created, as a relative time.
    listing.createdAt?.let { timestamp ->
        InfoRow(Icons.Outlined.Event, ServersStrings.listedSince(), Formatters.relativeTime(timestamp, language),
            labelWidth = 96.dp)
    }

    // 3. Verified + edition.
    if (listing.verified) {
        // The value column shows the AnyServer source's name, marking which list did the
        // verifying.
        InfoRow(Icons.Outlined.Verified, ServersStrings.verifiedListing(), sourceName(ServerSource.ANYSERVER)(), labelWidth = 96.dp)
    }
    listing.edition?.let {
        // The match ignores case, so "cross-play" and "CROSS-PLAY" both get the translated label;
        // any other edition text is shown raw.
        val value = if (it.equals("Cross-play", ignoreCase = true)) ServersStrings.crossPlay() else it
        InfoRow(Icons.Outlined.Devices, ServersStrings.edition(), value, labelWidth = 96.dp)
    }
    // The loader stated by the list, when the "Requires" row hasn't already shown it.
    if (listing.modloader != null && (listing.requirement as? JoinRequirement.Game)?.modded != true)
        // Shown for Modpack and Unsupported requirements, or a non-modded Game requirement, so a
        // modded game does not show the loader in both this row and "Requires".
        InfoRow(Icons.Outlined.Extension, ServersStrings.loader(), listing.modloader, labelWidth = 96.dp)
    // The server's region.
    regionLabel(listing.country, listing.region)
        ?.let { InfoRow(Icons.Outlined.Public, ServersStrings.region(), it, labelWidth = 96.dp) }
    // A button to open the modpack page, when the listing carries a URL.
    listing.modpackUrl?.let { url ->
        OutlinedButton(onClick = { DesktopIntegration.openUrl(url) }) {
            // Like the hero's links, this button opens the URL through the desktop integration.
            modpackButtonContent(listing)
        }
    }

    // The tags header and chips appear only when there is at least one category.
    if (listing.categories.isNotEmpty()) {
        Text(ServersStrings.tags(), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            tagChips(listing)
        }
    }
}

/**
 * Content for the modpack button: a Row scope that holds the package icon and label.
 */
@Composable
private fun RowScope.modpackButtonContent(listing: ServerListing) {
    // Libellé : nom du modpack s'il est connu, sinon « Page du modpack » (traduit).
    ButtonContent(
        Icons.Outlined.Inventory2,
        listing.modpackName ?: ServersStrings.openModpackPage(),
    )
}

/**
 * Only the primary source decides the formatting, so categories merged in from another source are
 * still passed through prettyCategory when the primary is Modrinth.
 */
@Composable
private fun FlowRowScope.tagChips(listing: ServerListing) {
    // Les catégories Modrinth sont mises en forme lisible ; les autres sources sont
    // affichées telles quelles.
    listing.categories.forEach { category ->
        StatPill(
            Icons.Outlined.Category,
            if (listing.source == ServerSource.MODRINTH) prettyCategory(category)
            else category,
        )
    }
}

/** Nom affichable d'un code de langue. */
private fun languageName(language: Language, code: String): String {
    // Langue connue dont le tag commence par ce code → nom natif, sans la précision
    // entre parenthèses.
    Language.entries.firstOrNull { it.tag.substringBefore('-') == code }
        ?.let { return it.nativeName.substringBefore(" (") }
    // Sinon nom de la langue dans la langue de l'interface, ou le code brut à défaut.
    val display = java.util.Locale.forLanguageTag(code)
        .getDisplayLanguage(java.util.Locale.forLanguageTag(language.localeTag))
    // Locale.forLanguageTag ignores ill-formed subtags, so a malformed code gives a blank display
    // language, and the raw code is returned instead.
    return display.ifBlank { code }
}

/** Nom lisible d'un loader. */
private fun loaderName(f: String): String =
    DiscoverFormat.loader(f)

// Port given after the last ':' of the address, or the standard Minecraft port.
private fun defaultConnectPort(
    address: String
) : Int = address.substringAfterLast(':', "").toIntOrNull() ?: 25565
