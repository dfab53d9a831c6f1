package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.getLauncherImport
import com.allavel.launcher.features.servers.nbt.ServersDat
import java.nio.file.Files

/** Re-reads everything the wizard shows that may have changed under it. */
private suspend fun refreshWizard(model: MigrationWizardModel, services: AppServices) {
    // Free space is null, not zero, when the instances file store cannot be queried.
    model.free = runCatching {
        Files.getFileStore(services.paths.instances).usableSpace
    }.getOrNull()

    // Saved servers come from the first .minecraft folder that has instances; unreadable files give none.
    model.scans
        .firstOrNull { it.launcher == ExternalLauncher.MINECRAFT_FOLDER && it.instances.isNotEmpty() }
        ?.let { scan ->
            model.minecraftServers = runCatching {
                // Entries with a blank ip are dropped.
                ServersDat.read(scan.root.resolve("servers.dat")).servers
                    .filter { it.ip.isNotBlank() }
            }.getOrDefault(emptyList())
        }

    // Measures each importable instance that has no measure yet; failed measurements are skipped.
    for (item in model.instances) {
        // Problem instances are never measured; measured keys are skipped, so a failed measurement
        // is retried on the next refresh.
        if (item.problem != null || item.key in model.measures) continue
        runCatching { services.getLauncherImport().importer.measure(item) }
            .onSuccess { model.measures[item.key] = it }
    }
}
