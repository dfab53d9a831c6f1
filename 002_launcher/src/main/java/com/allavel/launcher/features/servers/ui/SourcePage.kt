package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.features.servers.ServerListing

/**
 * One page of a source's results.
 */
data class SourcePage(
    /** The listings on this page. */
    val items: List<ServerListing>,
    /** Total results the source has for this query. */
    val total: Int,
    /** Offset advance for the next page. Defaults to [items] size. */
    val consumed: Int = items.size,
)
