package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.importer.SourceScan
import com.allavel.launcher.features.importer.getLauncherImport

/** Runs detection and treats any failure as "no sources found". */
private suspend fun detectSourcesSafely(services: AppServices): List<SourceScan> =
    runCatching { services.getLauncherImport().importer.detect() }.getOrElse { emptyList() }

/** Runs detection, letting any failure propagate. */
private suspend fun detectSources(services: AppServices): List<SourceScan> =
    services.getLauncherImport().importer.detect()
