package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.importer.SourceScan
import com.allavel.launcher.features.importer.launcherImport
import java.nio.file.Path

/**
 * Scan errors propagate; the caller decides whether to report them.
 */
internal suspend fun migrationWizardScanFolderFound(services: AppServices, folder: Path): List<SourceScan> = services.launcherImport.importer.scanFolder(folder)
