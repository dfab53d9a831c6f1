package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.importer.SourceScan
import com.allavel.launcher.features.importer.launcherImport

// Scansione silenziosa all'apertura: in caso di errore torna lista vuota.
private suspend fun migrationPromptHostFound(services: AppServices): List<SourceScan> = runCatching { services.launcherImport.importer.detect() }.getOrElse { emptyList() }
