package com.allavel.launcher.features.importer.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.launcherImport
import com.allavel.launcher.features.servers.nbt.ServersDat
import java.nio.file.Files

/** Lettura disco in background: spazio libero, server del Minecraft
 *  vanilla (`servers.dat`), dimensione di ogni istanza. */
private suspend fun migrationWizardRefresh(
    wizard: MigrationWizardModel,
    services: AppServices
) {
    // Null rather than zero when the file store cannot be queried.
    wizard.free = runCatching { Files.getFileStore(services.paths.instances).usableSpace }.getOrNull()

    // I server si leggono solo dalla cartella del Minecraft vanilla.
    val vanilla = wizard.scans.firstOrNull { s -> s.launcher == ExternalLauncher.MINECRAFT_FOLDER && s.instances.isNotEmpty() }
    // Without a vanilla folder holding instances, earlier server results stay unchanged.
    if (vanilla != null) {
        val dat = vanilla.root.resolve("servers.dat")
        wizard.minecraftServers = runCatching {
            ServersDat.read(dat).servers.filter { s -> s.ip.isNotBlank() }
        }.getOrElse { emptyList() }
    }

    for (f in wizard.instances) {
        // Entries with a problem are skipped; failed measures store nothing, so later refreshes
        // retry them.
        if (f.problem != null || wizard.measures.containsKey(f.key)) continue
        runCatching { services.launcherImport.importer.measure(f) }
            .onSuccess { wizard.measures[f.key] = it }
    }
}
