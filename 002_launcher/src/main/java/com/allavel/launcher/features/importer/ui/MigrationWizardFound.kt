package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.importer.SourceScan
import com.allavel.launcher.features.importer.launcherImport

/**
 * Unlike the silent prompt scan, detection errors reach the caller here.
 */
private suspend fun migrationWizardFound(services: AppServices): List<SourceScan> = services.launcherImport.importer.detect()
