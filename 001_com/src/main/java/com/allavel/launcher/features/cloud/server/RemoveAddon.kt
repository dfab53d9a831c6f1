package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.State

import com.allavel.launcher.features.cloud.api.InstalledAddon
import com.allavel.launcher.features.cloud.api.InstalledAddons
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Load

/** Supprime un addon du serveur (dossier `plugins` si la liste n'est pas chargée). */
private suspend fun removeAddon(
    model: AddonsViewModel,
    addon: InstalledAddon,
    installed: State<Load<InstalledAddons>>,
): ActionResult = model.remove(addon, installed.value.valueOrNull?.directory ?: "plugins")
