package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.features.curseforge.pack.CfPackEntry
import com.allavel.launcher.features.curseforge.pack.CfPackPlanner
import com.allavel.launcher.features.curseforge.pack.ValidatedCfPack

/**
 * Resolves a validated CurseForge pack with the [CfPackPlanner] obtained from
 * [curseforge] on each call.
 */
internal class CfPackResolver(
    private val curseforge: () -> CfPackPlanner,
) : suspend (ValidatedCfPack) -> List<CfPackEntry> {

    /**
     * The planner is fetched anew on every call rather than held, so each resolve uses whatever
     * [curseforge] returns at that moment.
     */
    override suspend fun invoke(pack: ValidatedCfPack): List<CfPackEntry> = curseforge().resolve(pack)
}
