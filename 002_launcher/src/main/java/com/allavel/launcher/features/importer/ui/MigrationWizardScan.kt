package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scansiona in background la cartella scelta e aggiunge i risultati. */
private suspend fun migrationWizardScan(
    wizard: MigrationWizardModel,
    services: AppServices,
    folder: Path
) {
    val found = withContext(Dispatchers.IO) {
        migrationWizardScanFolderFound(services, folder)
    }
    wizard.add(found, true)
    // Reached only if the scan succeeds; a thrown error leaves the scanning flag unchanged.
    wizard.scanning = false
}
