package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CurseForgeApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Charge en parallèle les détails (obligatoires) et la description (optionnelle). */
internal suspend fun cfProjectData(api: CurseForgeApi, modId: Int): Result<CfProjectData> =
    coroutineScope {
        // A failure here is thrown by await, not returned as Result.failure, and cancels the
        // description load.
        val mod = async { cfProjectMod(api, modId) }
        // Errors yield an empty description, so this never fails the whole load.
        val desc = async { cfProjectDescription(api, modId) }
        Result.success(CfProjectData(mod.await(), desc.await()))
    }

/** A CurseForge project's details and its (HTML) description, empty when it failed to load. */
internal data class CfProjectData(val mod: CfMod, val description: String)
