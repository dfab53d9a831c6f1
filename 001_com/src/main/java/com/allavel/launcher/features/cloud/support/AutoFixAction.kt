package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.api.ProposedFix
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Führt einen vorgeschlagenen Auto-Fix aus. */
internal suspend fun EnzicaServerViewModel.autoFixAction(fix: ProposedFix): ActionResult = this.autoFix(fix)
