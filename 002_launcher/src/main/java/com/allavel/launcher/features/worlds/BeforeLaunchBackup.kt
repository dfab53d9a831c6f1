package com.allavel.launcher.features.worlds

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Waits for the "before launch" backup job to end, then reports how it went. The launch goes on
 * either way.
 *
 * Returns the warning to show the player, or null when it went well.
 */
internal suspend fun awaitBackupBeforeLaunch(
    job: Job,
    outcome: CompletableDeferred<Result<AutoBackupSummary>>,
    service: AutoBackupService,
    instanceId: String,
): String? {
    // A job that ended without completing the outcome counts as cancelled.
    job.join()
    // The outcome is already complete here, so await returns at once without suspending.
    val finished = if (outcome.isCompleted) outcome.await() else Result.failure(CancellationException("cancelled"))
    val failure = finished.exceptionOrNull()
    if (failure != null) {
        return "Automatic world backup did not finish (${failure.message ?: failure.javaClass.simpleName})" +
            "; starting the game anyway"
    }
    // This cannot throw, because any failure returned above.
    val summary = finished.getOrThrow()
    // When a world was skipped, the warning is returned instead and the counts are not logged.
    if (summary.inUse.isNotEmpty()) {
        return "Automatic backup skipped worlds open in a game: ${summary.inUse.joinToString()}"
    }
    service.log.info(
        "Automatic backups of {} before launch: {} backed up, {} unchanged, {} pruned",
        instanceId,
        summary.backedUp.size,
        summary.unchanged,
        summary.pruned,
    )
    return null
}
