package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.features.modpacks.install.PackManifest
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * Move the files the update replaced or removed to the shared trash, and say where they now are.
 * Returns null when there was nothing to move, or when the move failed; then the staging directory is kept.
 */
internal fun ModpackUpdater.moveReplacedFiles(
    journal: ModpackUpdater.Journal,
    instanceId: String,
    old: PackManifest,
    keepStaging: Ref.BooleanRef,
): Path? {
    // With no backups there is nothing to move, and the staging flag is left as the caller set it.
    if (!journal.hasBackups) return null
    return try {
        trash.move(journal.backupDir, "modpacks", "$instanceId-${old.files.size}-files")
    } catch (e: Exception) {
        // The replaced files now exist only in the backup directory, so the caller must not delete
        // the staging directory.
        keepStaging.element = true
        log.warn("Could not move the replaced files of {} to the trash; they stay in {}", instanceId, journal.backupDir, e)
        null
    }
}
