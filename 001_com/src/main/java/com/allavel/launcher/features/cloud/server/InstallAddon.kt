package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.AddonHit
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Installe un addon sur le serveur. */
private suspend fun installAddon(model: AddonsViewModel, hit: AddonHit): ActionResult = model.install(hit)
