/*
 * Shows a searchable, tag-filterable grid of public servers gathered from the Relay directory and,
 * when present, the hosting panel's directory, and lets the player join, copy or report each one.
 * CommunityTab owns all the state. The query, tag and reload counter key one LaunchedEffect, which
 * fetches both sides and stores a merged list in servers, and that list drives a spinner, an empty
 * state or the grid. Each card hands a join request back by setting joining, and the tab then
 * opens the shared join dialog for that entry until it is dismissed or its address fails to parse.
 */
package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.i18n.invoke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.hosting.relay.RelayCommunity
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.join.GameJoinDialog
import com.allavel.launcher.features.servers.join.JoinRules
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import java.net.URLEncoder
import kotlinx.coroutines.delay

/**
 * The Community tab: public servers from two directories at once, the Relay's
 * and, when a panel is available, the Cloud's. A failing side just leaves its
 * entries out. Tag chips filter the Relay side (the Cloud side is skipped under
 * a tag); the query box filters both.
 */
@Composable
fun CommunityTab(context: FeatureContext) {
    val services = context.services
    // Rebuilt only when the services object changes, so recompositions do not create a new
    // RelayCommunity.
    val community = remember(services) { RelayCommunity(services.http, null) }
    var query by remember { mutableStateOf("") }
    /** A null tag means every server. */
    var tag by remember { mutableStateOf<String?>(null) }
    // Incremented by the refresh button. Its value is never read; it only changes the effect key
    // so that the same query and tag fetch again.
    var reload by remember { mutableIntStateOf(0) }
    // Null until a fetch succeeds on either side. It is never reset to null, so later fetches keep
    // the previous list on screen until the new one is assigned.
    var servers by remember { mutableStateOf<List<DirectoryEntry>?>(null) }
    // Only consulted while servers is still null, so a failure after an earlier success leaves the
    // old list showing.
    var failed by remember { mutableStateOf(false) }
    // Set by a card's join button; a non-null value opens the join dialog at the end of this
    // function.
    var joining by remember { mutableStateOf<DirectoryEntry?>(null) }

    // Any change of a key cancels the running block and starts a new one, which is what makes the
    // delay a debounce. Typing three letters 200 ms apart restarts it twice, and only the last run
    // reaches the directories, 350 ms after the last letter.
    LaunchedEffect(query, tag, reload) {
        // Debounce typing; an empty query loads at once.
        if (query.isNotBlank()) delay(350)
        failed = false
        // The Cloud side is skipped under a tag, and the panel may be absent.
        val relay = runCatching { community.directory(tag = tag, query = query) }
        // A missing panel yields a successful empty list. With no panel, a Relay failure alone
        // therefore leaves failed false and sets servers to an empty merge.
        val hosted = if (tag != null) Result.success(emptyList()) else runCatching {
            services.hosting.panel?.directory(query).orEmpty()
        }
        // Show whatever answered; only both sides failing counts as a failure.
        if (relay.isFailure && hosted.isFailure) failed = true
        else servers = DirectoryEntry.merge(relay.getOrElse { emptyList() }, hosted.getOrElse { emptyList() })
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The search box is capped at 360 dp; the refresh button bumps the reload key.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is capped at 64 characters, so a pasted 100-character string keeps its first
            // 64 and neither directory call sees more.
            SearchField(
                value = query,
                onValueChange = { query = it.take(64) },
                placeholder = ServersStrings.communitySearch(),
                modifier = Modifier.widthIn(max = 360.dp).weight(1f, fill = false),
            )
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { reload++ }) { Icon(Icons.Outlined.Refresh, contentDescription = null) }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Picking All, or clicking the selected tag again, sets tag to null, which brings the
            // Cloud side back into the next fetch.
            FilterChip(selected = tag == null, onClick = { tag = null }, label = { Text("All") })
            RelayCommunity.TAGS.forEach { t ->
                FilterChip(selected = tag == t, onClick = { tag = if (tag == t) null else t }, label = { Text(t) })
            }
        }
        Text(
            ServersStrings.communityHint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Read once into a local so the smart cast to non-null holds in the grid branch.
        val list = servers
        // In the grid branch, Adaptive fits as many columns of at least the given width as the
        // space allows. At 800 dp wide with 12 dp spacing and 360 dp cards that gives
        // (800+12)/(360+12) = 2 columns. Items are keyed by entry key, and Compose lazy grids
        // require those keys to be unique.
        when {
            // The spinner shows only while no list exists and no failure is recorded. A failed
            // first load and an empty result both fall to the empty state.
            list == null && !failed -> Box(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            list == null || list.isEmpty() -> EmptyState(
                icon = Icons.Outlined.Public,
                title = ServersStrings.communityTitle(),
                body = ServersStrings.communityEmpty(),
            )
            else -> {
                // Adaptive columns: narrower cards on compact windows.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(if (context.windowSize.isCompact) 300.dp else 360.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) { items(list, key = { it.key }) { server -> CommunityCard(context, server, onJoin = { joining = server }) } }
            }
        }
    }

    // Joining goes through the shared join dialog.
    joining?.let { server ->
        // Parsed defensively; directory strings are server-written.
        val address = ServerAddress.parse(server.address)
            ?: return@let run { joining = null }
        // Stays composed while joining holds this entry; onDismiss clearing it is what removes the
        // dialog once it is shown.
        GameJoinDialog(context, JoinTarget(
            name = server.title,
            address = address,
            // Directory entries carry no software or version figures.
            requirement = JoinRules.forHostedServer(software = null, minecraftVersion = null),
            packLink = server.packLink,
        ), onDismiss = { joining = null })
    }
}

/**
 * Renders one directory entry as a card: the title and player status, an optional description,
 * label chips, the address, and an action row whose buttons depend on the bedrock and cloud flags.
 * It holds no state and hands joining back through onJoin.
 */
@Composable
private fun CommunityCard(context: FeatureContext, server: DirectoryEntry, onJoin: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the title take the leftover width and ellipsize, keeping the
                // player icon and status at the right edge.
                Text(
                    server.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(Icons.Outlined.Groups, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
                // online is tested first, so an entry marked both online and sleeping shows its
                // player count. Only online entries get the primary colour.
                Text(
                    when { server.online -> ServersStrings.playersNow(server.players); server.sleeping -> ServersStrings.sleeping(); else -> ServersStrings.offline() },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (server.online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A blank description is skipped entirely so no empty line adds spacing; a longer one
            // is cut at three lines.
            if (server.description.isNotBlank()) {
                Text(server.description, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Chips run in this order: cloud label, Bedrock label, region, then the entry's
                // own tags. A cloud Java entry with region "eu" and tags [pvp] shows the cloud
                // label, EU, pvp. A region that is blank after uppercasing is dropped.
                listOfNotNull(
                    if (server.cloud) ServersStrings.cloudSource() else null,
                    if (server.bedrock) ServersStrings.bedrockEdition() else null,
                    server.region.uppercase().takeIf { it.isNotBlank() },
                ).plus(server.tags).forEach { tagText ->
                    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHighest) {
                        Text(tagText, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // The address is what players copy.
            Text(
                server.address,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Bedrock servers get no join button; the address copy covers them.
                if (!server.bedrock) AccentButton(ServersStrings.joinAction(), onClick = onJoin, icon = Icons.AutoMirrored.Outlined.Login)
                // The weighted spacer pushes copy and report to the right whether or not the join
                // button is present. The report link carries only the host, because everything
                // from the first colon on is dropped: "host:25565" becomes "host", then it is
                // URL-encoded as UTF-8.
                Spacer(Modifier.weight(1f))
                // Copies the full address, port included, then posts an info notice.
                TooltipIconButton(Icons.Outlined.ContentCopy, ServersStrings.copyAddress(), onClick = {
                    DesktopIntegration.copyToClipboard(server.address)
                    context.services.notifier.info(UiText.of(ServersStrings.addressCopied))
                })
                // Reports go to the Relay, so Cloud entries get no report button.
                if (!server.cloud) TooltipIconButton(Icons.Outlined.Flag, ServersStrings.reportServer(), onClick = {
                    DesktopIntegration.openUrl(
                        "https://relay.launcher.example/abuse?target=" +
                            URLEncoder.encode(server.address.substringBefore(':'), Charsets.UTF_8),
                    )
                })
            }
        }
    }
}
