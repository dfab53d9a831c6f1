package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans a folder for sources on the IO dispatcher, adds them to the wizard with everything
 * selected and then ends the scanning state.
 */
private suspend fun addScannedFolder(
    model: MigrationWizardModel,
    services: AppServices,
    folder: Path,
) {
    // Scanning does file IO, so it runs on the IO dispatcher; scan failures propagate.
    val found = withContext(Dispatchers.IO) { scanSourceFolder(services, folder) }
    model.add(found, selectAll = true)
    // Cleared only after the found sources are added.
    model.scanning = false
}
