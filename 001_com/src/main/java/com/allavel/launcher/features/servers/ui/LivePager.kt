/*
 * Fetches one page of server listings from one of two remote directories, picked by the source,
 * and turns the results into ServerListing entries inside a SourcePage. The Modrinth path makes
 * two calls in order: a search for the page, then a batch lookup of full project details for the
 * hits on that page. The AnyServer path needs a single call. The class also passes through the
 * AnyServer config and the Modrinth category names.
 */
package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.features.servers.BrowseQuery
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.api.AnyServerApi
import com.allavel.launcher.features.servers.api.AnyServerConfig
import com.allavel.launcher.features.servers.api.searchServers
import com.allavel.launcher.features.servers.api.serverCategories

/** Live network paging implementation of [SourcePager]. */
internal class LivePager(
    private val modrinth: ModrinthClient,
    private val anyServer: AnyServerApi,
) : SourcePager {

    /**
     * The offset is passed to the directory unchanged, and each directory uses its own page size:
     * 20 for Modrinth and 24 for AnyServer. The last SourcePage argument is the number of hits
     * actually returned, so a caller can move the offset forward by that amount.
     */
    override suspend fun page(source: ServerSource, query: BrowseQuery, offset: Int): SourcePage =
        when (source) {
            ServerSource.MODRINTH -> {
                val page = modrinth.searchServers(
                    query = query.search,
                    sort = query.sort.modrinth,
                    category = query.category?.modrinth,
                    gameVersion = query.version,
                    offset = offset,
                    limit = 20,
                )
                // Fetch full project details for the hits on this page.
                val details = modrinth.projectsV3(page.hits.map { it.projectId }).associateBy { it.id }
                // If the details lookup returned no project with a hit's id, the map gives null
                // and fromModrinth gets null for that hit. The total comes from the search
                // response, not from the details call.
                SourcePage(page.hits.map { ServerListing.fromModrinth(it, details[it.projectId]) }, page.totalHits, page.hits.size)
            }
            ServerSource.ANYSERVER -> {
                val page = anyServer.servers(
                    sort = query.sort.anyServer,
                    search = query.search,
                    version = query.version,
                    tag = query.category?.anyServer,
                    hideOffline = query.onlineOnly,
                    limit = 24,
                    offset = offset,
                )
                SourcePage(page.servers.map { ServerListing.fromAnyServer(it) }, page.total, page.servers.size)
            }
            // Favorites are never fetched from the network, so asking for this source throws an
            // IllegalStateException.
            ServerSource.FAVORITE -> error("Favorites are not a directory")
        }

    override suspend fun anyServerConfig(): AnyServerConfig = anyServer.config()

    /**
     * Only the category names are kept, and the other category fields are dropped.
     */
    override suspend fun modrinthCategories(): List<String> = modrinth.serverCategories().map { it.name }
}
