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

/** The Minecraft: Java server project type on Modrinth: search facets and page links. */
object ModrinthServers {
    /** Facets for the server type, plus the game version and category when given. */
    fun facetList(gameVersion: String?, category: String?): List<List<String>> = listOfNotNull(
        listOf("project_type:minecraft_java_server"),
        gameVersion?.let { listOf("versions:$it") },
        category?.let { listOf("categories:$it") },
    )

    /** The project's page on modrinth.com. */
    fun projectPage(slugOrId: String): String = "https://modrinth.com/server/$slugOrId"
}
