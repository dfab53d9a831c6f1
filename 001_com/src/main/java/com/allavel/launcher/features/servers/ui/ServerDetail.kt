package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.servers.ServerFeed
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.WindowSizeClass

// Server detail screen: loads a fresh copy of the listing in the background, lays out
// the header, the hero, the error banner and the cards, and adds a scrollbar.
@Composable
internal fun ServerDetailScreen(context: FeatureContext, initial: ServerListing) {
    // The module is rebuilt only when the services change.
    val module = remember(context.services) { ServersModule.of(context.services) }

    // Re-fetch on open; on failure fall back to `initial` and show an error banner.
    val loaded by produceState<Result<ServerListing>?>(null, initial.key) {
        // Only a failure of the primary reaches this result; twin failures are absorbed inside the
        // fold. This reruns when initial.key changes.
        value = runCatching {
            // Twins are cleared from the primary so each one is merged exactly once, by the fold
            // below.
            val primary = freshListing(context, module, initial.copy(linked = emptyList()))
            // Linked twins are refreshed too and merged in; a twin that fails keeps its cached copy.
            initial.linked.fold(primary) { acc, twin ->
                ServerFeed.combine(acc, runCatching { freshListing(context, module, twin) }.getOrElse { twin })
            }
        }
    }
    // Null means the fetch is still pending, so `initial` is shown until it completes and again if
    // it fails.
    val listing = loaded?.getOrNull() ?: initial
    val loadError = loaded?.exceptionOrNull()
    val scroll = rememberScrollState()
    val compact = context.windowSize.isCompact()
    // Two columns appear only for classes larger than MEDIUM.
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

            Hero(context, listing)
            loadError?.let { ErrorBanner(it.toUiText().text()) }

            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1.6f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Loading is shown only while the fetch is pending; a failed fetch counts
                        // as finished.
                        AboutCard(listing, loading = loaded == null)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        LiveStatusCard(module, listing)
                        DetailsCard(listing)
                    }
                }
            } else {
                LiveStatusCard(module, listing)
                DetailsCard(listing)
                AboutCard(listing, loading = loaded == null)
            }
        }
        // The scrollbar sits outside the scrolled column so it stays pinned to the right edge.
        VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** Pull one part's freshest listing. A favorite is returned as it is. */
private suspend fun freshListing(context: FeatureContext, module: ServersModule, part: ServerListing): ServerListing =
    when (part.source) {
        ServerSource.MODRINTH -> {
            val v3 = context.services.modrinth.projectV3(part.sourceId)
            val fresh = ServerListing.fromModrinth(null, v3)
            // Cached banner, categories and creation time win; fresh values only fill in blanks,
            // and an empty category list counts as blank.
            fresh.copy(
                bannerUrl = part.bannerUrl ?: fresh.bannerUrl,
                categories = part.categories.ifEmpty { fresh.categories },
                createdAt = part.createdAt ?: fresh.createdAt,
            )
        }
        // A non-numeric sourceId throws here, which fails the primary load or keeps a twin's
        // cached copy.
        ServerSource.ANYSERVER -> ServerListing.fromAnyServer(module.anyServer.server(part.sourceId.toLong()))
        ServerSource.FAVORITE -> part
    }
