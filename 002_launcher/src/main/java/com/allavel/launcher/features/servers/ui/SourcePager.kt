package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.features.servers.BrowseQuery
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.api.AnyServerConfig

/**
 * Pages a source for the browser.
 */
interface SourcePager {
    /** One page of [source]'s results for [query], starting at [offset]. */
    suspend fun page(
        source: ServerSource,
        query: BrowseQuery,
        offset: Int,
    ): SourcePage

    /**
     * The server API's filter option lists; null unless an
     * implementation provides them.
     */
    suspend fun anyServerConfig(): AnyServerConfig? = null

    /**
     * Modrinth's category list for the filters; null unless an
     * implementation provides it.
     */
    suspend fun modrinthCategories(): List<String>? = null
}
