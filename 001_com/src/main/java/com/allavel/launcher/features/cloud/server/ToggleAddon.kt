package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.InstalledAddon
import com.allavel.launcher.features.cloud.api.InstalledAddons
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Active/désactive un addon dans le dossier des addons installés. */
private suspend fun toggleAddon(
    model: AddonsViewModel,
    addon: InstalledAddon,
    installed: InstalledAddons,
): ActionResult = model.toggle(addon, installed.directory)
