package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CurseForgeApi

/** Description du projet (chaîne vide en cas d'échec). */
internal suspend fun cfProjectDescription(api: CurseForgeApi, modId: Int): String =
    runCatching { api.description(modId) }.getOrDefault("")
