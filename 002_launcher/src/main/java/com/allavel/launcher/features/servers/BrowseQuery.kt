/*
 * Holds server-browse search, sort and filter settings; by default it sorts by player count and
 * shows online servers only.
 */
package com.allavel.launcher.features.servers

data class BrowseQuery(
    val search: String = "",
    val sort: UnifiedSort = UnifiedSort.PLAYERS,
    val version: String? = null,
    val category: UnifiedCategory? = null,
    val onlineOnly: Boolean = true,
)
