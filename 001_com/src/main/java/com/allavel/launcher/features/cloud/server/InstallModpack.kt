package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.AddonHit
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Installe un modpack sur le serveur. */
private suspend fun installModpack(model: AddonsViewModel, hit: AddonHit): ActionResult =
    model.installModpack(hit)
