package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.importer.SourceScan
import com.allavel.launcher.features.importer.getLauncherImport
import java.nio.file.Path

/** Scans the given folder for launcher sources. */
private suspend fun scanSourceFolder(services: AppServices, folder: Path): List<SourceScan> =
    services.getLauncherImport().importer.scanFolder(folder)
