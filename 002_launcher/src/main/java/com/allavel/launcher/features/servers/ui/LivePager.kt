package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.features.servers.BrowseQuery
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.api.AnyServerApi
import com.allavel.launcher.features.servers.api.AnyServerConfig
import com.allavel.launcher.features.servers.api.searchServers
import com.allavel.launcher.features.servers.api.serverCategories

/**
 * Pages the live directories: AnyServer's catalogue directly, Modrinth's search
 * enriched per page with batch-fetched project details. Favorites are not a
 * directory and are never paged here.
 */
class LivePager(
    private val modrinth: ModrinthClient,
    private val anyServer: AnyServerApi,
) : SourcePager {

    override suspend fun page(source: ServerSource, query: BrowseQuery, offset: Int): SourcePage =
        when (source) {
            ServerSource.MODRINTH -> {
                val result = searchServers(
                    client = modrinth,
                    search = query.search,
                    sort = query.sort.modrinth,
                    mcVersion = query.version,
                    category = query.category?.modrinth,
                    offset = offset,
                    page = PAGE_SIZE,
                )
                // One batched call fetches details for the whole page; a hit with no matching
                // project is passed to fromModrinth with null details.
                val details = modrinth.projectsV3(result.hits.map { it.projectId })
                    .associateBy { it.id }
                // pageSize is the count actually returned, so a short final page reports fewer
                // than PAGE_SIZE.
                SourcePage(
                    items = result.hits.map { hit -> ServerListing.fromModrinth(hit, details[hit.projectId]) },
                    totalHits = result.totalHits,
                    pageSize = result.hits.size,
                )
            }
            ServerSource.ANYSERVER -> {
                val page = anyServer.servers(
                    search = query.search,
                    mcVersion = query.version,
                    category = query.category?.anyServer,
                    sort = query.sort.anyServer,
                    onlineOnly = query.onlineOnly,
                    page = ANYSERVER_PAGE_SIZE,
                    offset = offset,
                )
                // As with Modrinth, pageSize is the number of servers returned, not
                // ANYSERVER_PAGE_SIZE.
                SourcePage(
                    items = page.servers.map(ServerListing::fromAnyServer),
                    totalHits = page.total,
                    pageSize = page.servers.size,
                )
            }
            // Asking for favorites throws IllegalStateException, so callers must never route them
            // here.
            ServerSource.FAVORITE -> error("Favorites are not a directory")
        }

    override suspend fun anyServerConfig(): AnyServerConfig =
        anyServer.config()

    override suspend fun modrinthCategories(): List<String> =
        serverCategories(modrinth).map { it.name }

    private companion object {
        /**
         * The two sources request different page sizes, 20 and 24, so an offset from one source
         * does not line up with the other's pages.
         */
        const val PAGE_SIZE = 20
        const val ANYSERVER_PAGE_SIZE = 24
    }
}
