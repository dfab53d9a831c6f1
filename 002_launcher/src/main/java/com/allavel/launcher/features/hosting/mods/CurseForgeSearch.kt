package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSearchQuery

/** Searches CurseForge and returns the mods of the result page. */
internal class CurseForgeSearch(private val services: AppServices) {
    /**
     * Only the response's data list is returned; every other field of the search response is
     * dropped.
     */
    suspend operator fun invoke(query: CfSearchQuery): List<CfMod> = services.curseforgeApi.search(query).data
}
