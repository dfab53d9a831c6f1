@file:JvmName("SearchQueryKt")

package com.allavel.launcher.features.discover.modrinth

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.SearchResponse

/** Runs a [SearchQuery] against this client. */
suspend fun ModrinthClient.search(query: SearchQuery): SearchResponse = search(query.parameters())
