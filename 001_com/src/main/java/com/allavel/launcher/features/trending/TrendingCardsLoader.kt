package com.allavel.launcher.features.trending

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfMod

/** Loads the CurseForge projects for the given ids. */
internal class TrendingCardsLoader(private val cfIds: List<Int>, private val services: AppServices) {
    /** @return map keyed by CurseForge project id, or empty when there are no ids or the request fails. */
    suspend fun load(): Map<String, CfMod> =
        if (cfIds.isEmpty()) emptyMap()
        else runCatching { services.curseforgeApi.mods(cfIds).associateBy { it.id.toString() } }.getOrDefault(emptyMap())
}
