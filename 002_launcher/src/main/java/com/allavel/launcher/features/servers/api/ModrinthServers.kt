package com.allavel.launcher.features.servers.api

import com.allavel.launcher.core.modrinth.CategoryTag
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.SearchResponse

// ── Server-list convenience --------------------------------------------------────
// These wrap the generic `ModrinthClient` search and category calls for the
// `minecraft_java_server` project type.

/**
 * Searches Minecraft: Java servers, narrowed by the optional game version and category.
 * Returns the raw `/search` page.
 */
suspend fun ModrinthClient.searchServers(
    query: String,
    sort: ModrinthServerSort = ModrinthServerSort.RELEVANCE,
    gameVersion: String? = null,
    category: String? = null,
    offset: Int = 0,
    limit: Int = 20,
): SearchResponse = search(
    query = query,
    facets = ModrinthServers.facetList(gameVersion, category),
    index = sort.index,
    offset = offset,
    limit = limit,
)

/** The server-list category chips, sorted by name. */
suspend fun ModrinthClient.serverCategories(): List<CategoryTag> =
    categories().filter { it.projectType == "minecraft_java_server" }.sortedBy { it.name }
