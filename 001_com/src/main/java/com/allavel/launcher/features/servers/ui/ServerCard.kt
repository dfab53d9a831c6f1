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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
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
import kotlin.comparisons.maxOf

/**
 * Live view of a listing: ping results from the shared cache, falling back to the listing's own data.
 * Unsupported servers are never pinged; the probe is requested from a LaunchedEffect keyed on the address.
 */
@Composable
fun rememberLive(module: ServersModule, listing: ServerListing): LiveView {
  val pings by module.pings.state.collectAsState()
  val address = listing.address
  LaunchedEffect(address) {
    // The effect is keyed only on the address, so a change of requirement alone does not trigger a
    // new request.
    if (address != null && listing.requirement !is JoinRequirement.Unsupported) {
      module.pings.request(address)
    }
  }
  // Ping entries are looked up by module.pings.key(address), not by the address itself. A null
  // address gives a null state, so every value below falls back to the listing's own data.
  val state = address?.let { pings[module.pings.key(it)] }
  val status = (state as? PingState.Online)?.status
  // Only a definite Online or Offline result overrides the listing; Loading or no result yet keeps
  // listing.online.
  val online = when (state) {
    is PingState.Online -> true
    is PingState.Offline -> false
    else -> listing.online
  }
  return LiveView(
    online,
    status?.playersOnline ?: listing.playersOnline,
    status?.playersMax ?: listing.playersMax,
    status?.latencyMs,
    status,
    state is PingState.Loading,
  )
}

/**
 * A single server card. The content hierarchy is split strictly into two zones so nothing ever
 * crosses the boundary: a top header (icon + name&status dot / description / favourite) and a
 * bottom action row (Join + extras). Between them flows a wrapping badge/meta area
 * ([FlowRow] — badges wrap onto extra lines instead of jumping diagonally, while layout position
 * is preserved so modloader badges never drift to the right).
 */
@Composable
fun ServerCard(context: FeatureContext, listing: ServerListing, modifier: Modifier = Modifier) {
  // The module is resolved again only when the services object changes.
  val module = remember(context.services) { ServersModule.of(context.services) }

  val live = rememberLive(module, listing)
  val lang = LocalLanguage.current

  val shape = MaterialTheme.shapes.large
  Card(
    onClick = { context.navigator.push(ServerDetailDestination(listing)) },
    modifier = modifier.fillMaxWidth().focusRing(MaterialTheme.shapes.large),
    shape = shape,
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
  ) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // ── Top header zone: icon + name/status dot + description + favourite. ─────
      Row(verticalAlignment = Alignment.Top) {
        // The pinged favicon is used only when the listing has no icon URL; a provided URL always
        // wins.
        ServerIcon(listing.iconUrl, 56.dp, fallbackBytes = live.status?.favicon.takeIf { listing.iconUrl == null })
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(live.online)
            Spacer(Modifier.width(7.dp))
            Text(
              listing.name,
              style = MaterialTheme.typography.titleMedium,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
          }
          // A blank summary falls back to the pinged plain MOTD, then to an empty string that
          // still takes two lines.
          val desc = listing.summary.ifBlank { live.status?.motdPlain ?: "" }
          Text(
            desc,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            // Always reserve two lines so cards stay the same height whether or not a description is set.
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
        }
        FavoriteButton(module, listing)
      }
      // ── Wrapping badge/meta area. Flow keeps every badge where it is and only
      // wraps onto additional lines (at most two); mixed badge widths can never land diagonally.
      // The container never shrinks below TWO rows so an empty/short badge set keeps every card
      // the same height, just like the two-line description above (the card layout stays uniform).
      val textStyle = MaterialTheme.typography.labelMedium
      val lineHeight = with(LocalDensity.current) { textStyle.lineHeight.toDp() }
      // Chip height is the label line height, at least 14dp, plus 8dp. A 16dp line gives 24dp
      // chips, so the minimum height below is 24 * 2 + 6 = 54dp, which is two rows plus the 6dp
      // vertical spacing.
      val chipHeight = maxOf(lineHeight, 14.dp) + 8.dp
      FlowRow(
        Modifier.heightIn(min = chipHeight * 2 + 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
        maxLines = 2,
      ) {
        SourceBadges(listing)
        live.players?.let { p ->
          val label = live.max?.takeIf { it > 0 }?.let { ServersStrings.players.resolve(lang, p, it) }
            ?: ServersStrings.playersOnly.resolve(lang, p)
          StatPill(Icons.Outlined.Group, label)
        }
        listing.versionLabel?.let { StatPill(Icons.Outlined.Tag, it) }
        regionLabel(listing.country, listing.region)?.let { StatPill(Icons.Outlined.Public, it) }
        live.latencyMs?.let { ms ->
          StatPill(
            Icons.Outlined.NetworkCheck,
            ServersStrings.latency.resolve(lang, ms),
            tint = latencyTint(ms),
          )
        }
        when (val req = listing.requirement) {
          is JoinRequirement.Modpack -> StatPill(Icons.Outlined.Inventory2, ServersStrings.modpack())
          is JoinRequirement.Game -> if (req.modded) {
            // The listing's own modloader text wins; otherwise the loader's display name is used,
            // and an empty pill is shown if both are null.
            StatPill(Icons.Outlined.Extension, listing.modloader ?: req.loader?.displayName.orEmpty())
          }
          is JoinRequirement.Unsupported -> Unit
        }
        listing.votes?.let { v ->
          if (v > 0) StatPill(Icons.Outlined.HowToVote, ServersStrings.votes.resolve(lang, v))
        }
      }
      // ── Bottom action row: Join + extras. ─────────────────────────────────────
      Row(verticalAlignment = Alignment.CenterVertically) {
        JoinButton(context, listing)
        Spacer(Modifier.weight(1f))
        // This uses the same rule as FavoriteButton: it needs an address and a requirement other
        // than Unsupported.
        listing.address?.takeIf { listing.requirement !is JoinRequirement.Unsupported }?.let {
          AddToInstanceButton(listing.name, it)
        }
        listing.listingFrom(ServerSource.ANYSERVER)?.pageUrl?.let { url ->
          TooltipIconButton(Icons.Outlined.HowToVote, ServersStrings.voteHint(), { DesktopIntegration.openUrl(url) })
        }
        listing.listingFrom(ServerSource.MODRINTH)?.pageUrl?.let { url ->
          TooltipIconButton(Icons.AutoMirrored.Outlined.OpenInNew, ServersStrings.openOnModrinth(), { DesktopIntegration.openUrl(url) })
        }
      }
    }
  }
}

/** Star toggle. Not rendered for listings without an address or with an unsupported join requirement. */
@Composable
fun FavoriteButton(module: ServersModule, listing: ServerListing) {
  val address = listing.address ?: return
  if (listing.requirement is JoinRequirement.Unsupported) return
  val notifier = LocalAppServices.current.notifier
  val state by module.store.state.collectAsState()
  // Favourites match on the address string, ignoring case.
  val favorite = state.favorites.find { it.address.equals(address.toString(), ignoreCase = true) }
  TooltipIconButton(
    icon = if (favorite != null) Icons.Filled.Star else Icons.Outlined.StarBorder,
    tooltip = if (favorite != null) ServersStrings.unfavorite() else ServersStrings.favorite(),
    onClick = {
      if (favorite != null) module.store.removeFavorite(favorite.id)
      else module.store.addFavorite(listing.name, address)?.let {
        notifier.info(UiText.of(ServersStrings.favoriteAdded, listing.name))
      }
    },
    tint = if (favorite != null) MaterialTheme.extended.accent else null,
  )
}

// ── Join flow ─────────────────────────────────────────────────────────────────

/**
 * The primary join/install button. Shows the progress of a running install, is disabled with a
 * tooltip for [JoinRequirement.Unsupported], and otherwise opens the [JoinDialog].
 */
@Composable
fun JoinButton(context: FeatureContext, listing: ServerListing, modifier: Modifier = Modifier, large: Boolean = false) {
  val module = remember(context.services) { ServersModule.of(context.services) }
  var showDialog by remember { mutableStateOf(false) }
  // A null task means no install is registered under ServersModule.installKey(listing.key).
  val task = rememberTask(context.services.tasks, ServersModule.installKey(listing.key)).value
  val req = listing.requirement

  when {
    // A running install takes precedence over every other branch, including Unsupported, and
    // clicking it reopens the dialog.
    task != null -> {
      // While an install is running, its progress replaces the button.
      FilledTonalButton(onClick = { showDialog = true }, modifier = modifier) {
        val fraction = task.fraction
        if (fraction != null) {
          CircularProgressIndicator(
            progress = { fraction },
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.extended.accent,
            strokeWidth = 2.dp,
          )
        } else {
          CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.extended.accent, strokeWidth = 2.dp)
        }
        Spacer(Modifier.width(8.dp))
        val stateLabel = task.stage?.text().orEmpty()
        // The percentage is truncated, not rounded: a fraction of 0.456 shows as "45%". The two
        // leading spaces separate it from the stage label.
        val pct = if (fraction != null) "  ${(fraction * 100).toInt()}%" else ""
        Text(stateLabel + pct, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
    // The reason appears both in the tooltip and, ellipsized, on the disabled button, so the full
    // text is still reachable on hover.
    req is JoinRequirement.Unsupported -> Tooltip(req.reason()) {
      OutlinedButton(
        onClick = {},
        enabled = false,
        modifier = modifier.widthIn(max = 280.dp),
        colors = ButtonDefaults.outlinedButtonColors(),
      ) {
        Icon(Icons.Outlined.Block, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // The reason can be long; ellipsize it.
        Text(req.reason(), style = MaterialTheme.typography.labelMedium, maxLines = 1,
          overflow = TextOverflow.Ellipsis)
      }
    }
    else -> {
      // Install-and-join is shown only for a modpack with no installed instance; every other
      // joinable listing shows plain Join.
      val label = if (req is JoinRequirement.Modpack && module.installedModpackInstance(req) == null) {
        ServersStrings.installAndJoin()
      } else {
        ServersStrings.join()
      }
      val largePadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)
      AccentButton(
        text = label,
        onClick = { showDialog = true },
        modifier = modifier,
        icon = Icons.AutoMirrored.Outlined.Login,
        contentPadding = if (large) largePadding else ButtonDefaults.ContentPadding,
      )
    }
  }

  // The dialog sits outside the when, so it stays open if the branch above changes while it is
  // shown, for example when an install task starts or finishes.
  if (showDialog) JoinDialog(context, listing, onDismiss = { showDialog = false })
}
