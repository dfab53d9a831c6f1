package com.allavel.launcher.features.modpacks.update

import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * Rolls a failed update back. If that itself fails, the staging area holding the
 * backups is kept.
 */
private suspend fun rollbackPackUpdate(
    journal: ModpackUpdater.Journal,
    keepStaging: Ref.BooleanRef,
    updater: ModpackUpdater,
    instanceId: String,
    staging: Path,
): Result<Unit> {
    // A rollback failure is caught and returned as the Result rather than thrown.
    val rolledBack = runCatching { journal.rollback() }
    // Staging is kept on failure because it still holds the backups.
    rolledBack.exceptionOrNull()?.let { rollbackError ->
        keepStaging.element = true
        updater.log.error("Rolling back the pack update of {} failed; backups kept in {}", instanceId, staging, rollbackError)
    }
    return rolledBack
}
