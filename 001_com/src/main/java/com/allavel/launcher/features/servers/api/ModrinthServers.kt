package com.allavel.launcher.features.servers.api

import com.allavel.launcher.core.modrinth.CategoryTag
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.SearchResponse

/**
 * Operazioni sui server Modrinth — funzioni d'estensione su [ModrinthClient], che vi
 * ospita `search`/`categories`.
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
    facetGroups = ModrinthServers.facetList(gameVersion = gameVersion, category = category),
    index = sort.index,
    offset = offset,
    limit = limit,
)

/** Vocabolario delle categorie dei server (filtrato client-side, ordinato per nome). */
suspend fun ModrinthClient.serverCategories(): List<CategoryTag> =
    categories().filter { it.projectType == "minecraft_java_server" }.sortedBy { it.name }
