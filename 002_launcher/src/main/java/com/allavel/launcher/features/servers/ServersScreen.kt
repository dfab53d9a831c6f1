/*
 * Lays out the Servers section as a header, a tab strip and one tab body below it. The tab list is
 * rebuilt on every composition from the SERVER_DIRECTORY beta, and the stored index is clamped to
 * it. The body is then picked by comparing the selected tab's title with the known titles. The
 * Browse tab is a lazy grid read entirely from module.browser. A full-width header row holds
 * recommendations, search and refresh, the source, sort and online chips, one banner per failed
 * source and the result count. Then comes one ServerCard per item, and a full-width footer for the
 * empty state, a load-more button or a spinner.
 */
package com.allavel.launcher.features.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.servers.recommend.RecommendedRow
import com.allavel.launcher.features.servers.ui.CommunityTab
import com.allavel.launcher.features.servers.ui.FavoritesTab
import com.allavel.launcher.features.servers.ui.ServerCard
import com.allavel.launcher.features.servers.ui.sourceName
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.ScrollableTabStrip
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.StripTab
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Private to this file, so no other file can create or read one.
 */
private data class TabSpec(val title: Tr, val icon: ImageVector)

/**
 * The Servers section: Browse (the merged public server directories with search, sort, source
 * and online filters, and the recommended row), Favorites, and Community (SERVER_DIRECTORY).
 */
@Composable
fun ServersScreen(context: FeatureContext) {
    val services = context.services
    /**
     * Remembered against services, so the module is looked up again only when the services object
     * changes.
     */
    val module = remember(services) { ServersModule.of(services) }
    val community = rememberBeta(BetaFeature.SERVER_DIRECTORY)
    /**
     * The order fixes the indexes: Browse is 0 and Favorites is 1. Community is appended as 2 only
     * while the beta is on.
     */
    val tabs = buildList {
        add(TabSpec(ServersStrings.tabBrowse, Icons.Outlined.Explore))
        add(TabSpec(ServersStrings.tabFavorites, Icons.Outlined.StarOutline))
        if (community) add(TabSpec(ServersStrings.tabCommunity, Icons.Outlined.Groups))
    }
    /**
     * Holds the raw index from the strip. Only the clamped selected value is used to index tabs.
     */
    var tab by remember { mutableStateOf(0) }
    // Turning the directory beta off while its tab is selected falls back to Browse.
    val selected = tab.coerceAtMost(tabs.lastIndex)
    val compact = context.windowSize.isCompact
    /**
     * The same value pads the header and the tab body horizontally: 16dp on compact windows, 28dp
     * otherwise.
     */
    val padding = if (compact) 16.dp else 28.dp

    Column(Modifier.fillMaxSize().pageWidth()) {
        Column(Modifier.padding(start = padding, top = 20.dp, end = padding)) {
            ScreenHeader(
                ServersStrings.title(),
                subtitle = ServersStrings.subtitle(),
                navigator = context.navigator,
            )
            Spacer(Modifier.height(8.dp))
            // Titles are resolved through Tr's invoke for the strip. A click stores the clicked
            // index straight into tab.
            ScrollableTabStrip(tabs.map { StripTab(it.title(), it.icon) }, selected, { tab = it })
            Spacer(Modifier.height(12.dp))
        }
        // weight(1f) gives the body all the height left under the header column.
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = padding)) {
            // Matching on the Tr title, not the index, keeps the body right whichever tabs are
            // present. Any title other than Favorites or Community, Browse included, shows
            // BrowseTab.
            when (tabs[selected].title) {
                ServersStrings.tabFavorites -> FavoritesTab(context)
                ServersStrings.tabCommunity -> CommunityTab(context)
                else -> BrowseTab(context, module)
            }
        }
    }
}

@Composable
private fun BrowseTab(context: FeatureContext, module: ServersModule) {
    val browser = module.browser
    // The first visit starts discovery; later visits keep what was loaded.
    LaunchedEffect(browser) { browser.ensureLoaded() }
    // Adaptive fits as many columns as allow each one at least 340dp, counting the 12dp gaps. For
    // example, 1000dp holds two columns (2 × 340 + 12 = 692) but not three (3 × 340 + 2 × 12 =
    // 1044).
    LazyVerticalGrid(
        GridCells.Adaptive(340.dp),
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // maxLineSpan stretches the header item across every column, so the controls never share a
        // row with cards.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                RecommendedRow(context)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field shows browser.query.search and sends every edit through
                    // updateSearch, so the browser owns the text.
                    SearchField(
                        value = browser.query.search,
                        onValueChange = { browser.updateSearch(it) },
                        placeholder = ServersStrings.searchServers(),
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled while a load is running, so a reload cannot be started on top of
                    // one.
                    TooltipIconButton(
                        icon = Icons.Outlined.Refresh,
                        contentDescription = ServersStrings.refresh(),
                        action = { browser.reload() },
                        enabled = !browser.loading,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per SourceFilter entry. ALL gets the short "all" label; every other
                    // filter is labelled with the name of its first source, and first() throws if
                    // such a filter has no sources.
                    SourceFilter.entries.forEach { filter ->
                        FilterChip(
                            selected = browser.sourceFilter == filter,
                            onClick = { browser.selectSource(filter) },
                            label = {
                                Text(
                                    when (filter) {
                                        SourceFilter.ALL -> ServersStrings.sourceAllShort()
                                        else -> sourceName(filter.sources.first())()
                                    },
                                )
                            },
                        )
                    }
                    // Only these four UnifiedSort values get a chip. Each click copies the query
                    // with just the sort replaced.
                    listOf(
                        UnifiedSort.RELEVANCE to ServersStrings.sortRelevance,
                        UnifiedSort.PLAYERS to ServersStrings.sortPlayers,
                        UnifiedSort.VOTES to ServersStrings.sortVotesFollows,
                        UnifiedSort.NEWEST to ServersStrings.sortNewest,
                    ).forEach { (sort, label) ->
                        FilterChip(
                            selected = browser.query.sort == sort,
                            onClick = { browser.updateQuery { copy(sort = sort) } },
                            label = { Text(label()) },
                        )
                    }
                    // The chip flips onlineOnly on the current query and leaves the other fields
                    // as they are.
                    FilterChip(
                        selected = browser.query.onlineOnly,
                        onClick = { browser.updateQuery { copy(onlineOnly = !onlineOnly) } },
                        label = { Text(ServersStrings.hideOffline()) },
                    )
                }
                // One banner per source that failed; the other source's results still show.
                browser.shownSources.forEach { source ->
                    browser.feeds.getValue(source).error?.let {
                        // feeds.getValue throws if a shown source has no feed, so every source in
                        // shownSources must have an entry in feeds. Retry reloads only the source
                        // that failed.
                        ErrorBanner(
                            ServersStrings.sourceFailed(sourceName(source)()),
                            onRetry = { browser.retry(source) },
                        )
                    }
                }
                // The count appears only once a load has completed, not while the first page is
                // loading.
                if (browser.loaded) {
                    Text(ServersStrings.resultCount(browser.total), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // The stable key lets the grid keep each card's state when items reorder. Keys must be
        // unique, or the lazy grid fails.
        items(browser.items, key = { it.key }) { listing ->
            ServerCard(context, listing)
        }
        // The when takes its first match: the empty state needs a finished, idle, empty load, then
        // "load more", then the spinner. If canLoadMore holds during a load, the button shows
        // instead of the spinner, and if nothing matches the footer stays empty.
        item(span = { GridItemSpan(maxLineSpan) }) {
            when {
                browser.loaded && !browser.loading && browser.items.isEmpty() ->
                    EmptyState(Icons.Outlined.Dns, ServersStrings.noResults(), ServersStrings.noResultsBody())
                browser.canLoadMore -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    OutlinedButton(onClick = { browser.loadMore() }) { Text(ServersStrings.loadMore()) }
                }
                browser.loading -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    com.allavel.launcher.ui.components.CircularProgressIndicator()
                }
            }
        }
    }
}
