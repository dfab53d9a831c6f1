package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.instances.Instance

/** Charge les fichiers sans réinitialiser la liste. */
internal suspend fun cfFilesTabReload(
    state: CfFilesState, api: CurseForgeApi, mod: CfMod,
    instance: Instance, type: ProjectType,
) = cfFilesTabLoad(state, api, mod, instance, type, reset = false)
