/*
 * Lists the files of one instance that an export can pick from, by passing the instance's game
 * directory, looked up by its id, to the exporter.
 */
package com.allavel.launcher.features.modpacks.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.ModpackServices
import com.allavel.launcher.features.modpacks.mrpack.ExportCandidate
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The instance files an export can pick from.
 */
internal suspend fun loadExportCandidates(
    modpacks: ModpackServices,
    services: AppServices,
    instance: Instance,
): List<ExportCandidate> {
    // The exporter call runs on Dispatchers.IO, and the caller resumes in its own context with the
    // result.
    return withContext(Dispatchers.IO) {
        modpacks.exporter.candidates(services.instances.gameDir(instance.id))
    }
}
