package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.features.modpacks.install.PackManifest
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * Returns where the backups went in the trash, or null when there were none or moving them failed.
 */
private fun trashReplacedFiles(
    journal: ModpackUpdater.Journal,
    updater: ModpackUpdater,
    instanceId: String,
    old: PackManifest,
    keepStaging: Ref.BooleanRef,
): Path? {
    var trashedBackups: Path? = null
    if (journal.hasBackups) {
        try {
            trashedBackups =
                updater.trash.move(journal.backupDir, "modpacks", "$instanceId-${old.files.size}-files")
        } catch (e: Exception) {
            // The replaced files now exist only in the backup directory, so it must be kept.
            keepStaging.element = true
            updater.log.warn("Could not move the replaced files of {} to the trash; they stay in {}",
                instanceId, journal.backupDir, e)
        }
    }
    return trashedBackups
}
