package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSearchQuery

/** Runs [query] against the CurseForge API and returns the mods on the resulting page. */
internal suspend fun serverModsCompanionOf(
    services: AppServices,
    query: CfSearchQuery,
): List<CfMod> =
    services.curseforgeApi.search(query).data
