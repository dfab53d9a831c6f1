package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CurseForgeApi

/** Détails du projet. */
internal suspend fun cfProjectMod(api: CurseForgeApi, modId: Int): CfMod =
    api.mod(modId)
