package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.ui.ActionResult

/** Installiert ein Plugin. */
internal suspend fun EnzicaServerViewModel.installPluginAction(p: String): ActionResult = installPlugin(p)
