package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.discover.ui.DiscoverFormat
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.InfoRow
import com.allavel.launcher.ui.components.SectionTitle
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsFirst

@Composable
private fun ColumnScope.DetailsCard(
    listing: ServerListing,
    language: Language,
) = SectionCard {
    SectionTitle(ServersStrings.details())

    // 1. Address, plus a backup address only when it's a genuinely different one.
    listing.address?.let { InfoRow(Icons.Outlined.Dns, ServersStrings.address(), it.toString(), labelWidth = 96.dp) }
    // If address is null the comparison is against null, so any non-null secondary address is
    // shown. Otherwise it is hidden when it equals the primary address's string form.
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
                // An empty version list becomes null here, so the row falls back to the "any
                // version" label rather than showing a blank value.
                val versions = req.versions.takeIf { it.isNotEmpty() }?.joinToString(", ")
                InfoRow(Icons.Outlined.Tag, ServersStrings.version(), versions ?: ServersStrings.anyVersionLabel(),
                    labelWidth = 96.dp)
            }
            if (req.modded) {
                // The listing's own modloader takes priority over the requirement's loader. If
                // both are null, modded() receives an empty string.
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
            // Versions with no parseable key sort first, then by key ascending. Keying remember on
            // gameVersions redoes the sort only when that list changes.
            listing.gameVersions.sortedWith(compareBy(nullsFirst(naturalOrder())) { DiscoverFormat.versionKey(it) })
        }
        // The count suffix is added only for two or more versions. For example, three versions
        // give the range plus a count of 3, while one version shows just itself.
        val versionValue = DiscoverFormat.versionRange(versions)
            .let { if (versions.size > 1) ServersStrings.versionsCount(it, versions.size) else it }
        InfoRow(Icons.Outlined.Tag, ServersStrings.versionRange(), versionValue, labelWidth = 96.dp)
        // A single version is already fully shown in the row above, so the toggle only appears for
        // two or more.
        if (versions.size > 1) {
            TextButton(onClick = { allExpanded = !allExpanded }) {
                Icon(if (allExpanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown, null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(if (allExpanded) ServersStrings.showLess() else ServersStrings.showAll())
            }
            if (allExpanded) {
                // Reversed, so the list reads from the highest sorted key down.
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
        InfoRow(Icons.Outlined.Inventory2, ServersStrings.modpackVersion(), name, labelWidth = 96.dp)
    }
    // The maximum number of players on the server.
    listing.playersMax?.takeIf { it > 0 }?.let {
        // Zero or negative maximums are hidden. "%,d" groups digits using the default locale, so
        // 12000 prints as "12,000" in an English locale.
        InfoRow(Icons.Outlined.Group, ServersStrings.maxPlayers(), "%,d".format(it), labelWidth = 96.dp)
    }
    // The server's languages, as names.
    if (listing.languages.isNotEmpty()) {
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
        // sourceName returns a function, and the trailing () calls it to get the label text.
        InfoRow(Icons.Outlined.Verified, ServersStrings.verifiedListing(), sourceName(ServerSource.ANYSERVER)(), labelWidth = 96.dp)
    }
    listing.edition?.let {
        // Only a case-insensitive "Cross-play" is replaced with the localized label. Any other
        // edition text is shown as published.
        val value = if (it.equals("Cross-play", ignoreCase = true)) ServersStrings.crossPlay() else it
        InfoRow(Icons.Outlined.Devices, ServersStrings.edition(), value, labelWidth = 96.dp)
    }
    // The loader stated by the list, when the "Requires" row hasn't already shown it.
    if (listing.modloader != null && (listing.requirement as? JoinRequirement.Game)?.modded != true)
        // Runs when the requirement is not Game or is Game but not modded. A modded Game
        // requirement already showed the loader in its "Requires" row, so it is not repeated.
        InfoRow(Icons.Outlined.Extension, ServersStrings.loader(), listing.modloader, labelWidth = 96.dp)
    // The server's region.
    regionLabel(listing.country, listing.region)
        ?.let { InfoRow(Icons.Outlined.Public, ServersStrings.region(), it, labelWidth = 96.dp) }
    // A button to open the modpack page, when the listing carries a URL.
    listing.modpackUrl?.let { url ->
        OutlinedButton(onClick = { DesktopIntegration.openUrl(url) }) {
            OutlinedButtonContent(listing)
        }
    }

    // The tags label and chip row are emitted only when there is at least one category, so no
    // empty heading is shown.
    if (listing.categories.isNotEmpty()) {
        Text(ServersStrings.tags(), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TagChips(listing)
        }
    }
}
