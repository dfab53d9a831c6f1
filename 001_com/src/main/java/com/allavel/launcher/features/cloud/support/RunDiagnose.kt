package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.ui.ActionResult

/** Führt die Server-Diagnose aus und gibt das Ergebnis zurück. */
internal suspend fun runDiagnose(vm: EnzicaServerViewModel): ActionResult = vm.diagnose()
