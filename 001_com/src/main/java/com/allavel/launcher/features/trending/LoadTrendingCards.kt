/*
 * Builds display cards for a trending list by looking up each listed project's title and icon on
 * Modrinth or CurseForge. Both lookups are started with async before anything is awaited, so they
 * run at the same time inside coroutineScope. The output keeps the list's order, and items that
 * cannot be resolved are dropped.
 */
package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadTrendingCards(
    list: TrendingList,
    services: AppServices,
): List<TrendingCard> =
    coroutineScope {
        val modrinthIds = list.items.filter { it.provider == "modrinth" }.map { it.projectId }
        val cfIds =
            list.items
                .filter { it.provider == "curseforge" }
                .mapNotNull { it.projectId.toIntOrNull() }
        val mrDeferred =
            async {
                if (modrinthIds.isEmpty()) {
                    emptyMap()
                } else {
                    // A failed Modrinth request becomes an empty map, so its items are skipped
                    // instead of failing the whole load.
                    runCatching { services.modrinth.projects(modrinthIds).associateBy { it.id } }.getOrDefault(emptyMap())
                }
            }
        val cfDeferred = async { TrendingCardsLoader(cfIds, services).load() }
        // Awaiting a finished Deferred again returns the same map. Items with an unknown provider
        // or a missing project map to null, and mapNotNull removes them.
        list.items.mapNotNull { item ->
            when (item.provider) {
                "modrinth" ->
                    mrDeferred.await()[item.projectId]?.let {
                        TrendingCard(ContentProvider.MODRINTH, item.projectId, it.title, it.iconUrl, item.installs)
                    }
                "curseforge" ->
                    cfDeferred.await()[item.projectId]?.let {
                        TrendingCard(ContentProvider.CURSEFORGE, item.projectId, it.name, it.iconUrl, item.installs)
                    }
                else -> null
            }
        }
    }
