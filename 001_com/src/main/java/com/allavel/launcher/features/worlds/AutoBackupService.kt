package com.allavel.launcher.features.worlds

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.game.world.AutoBackupSettings
import com.allavel.launcher.game.world.AutoBackupState
import com.allavel.launcher.game.world.AutoBackups
import com.allavel.launcher.game.world.BackupReason
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.game.world.WorldFiles
import com.allavel.launcher.game.world.WorldInfo
import com.allavel.launcher.game.world.WorldMark
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory

/**
 * Automatic world backups around game sessions. Off unless
 * BetaFeature.AUTO_BACKUPS is on.
 */
class AutoBackupService(
    private val services: AppServices,
    private val files: WorldFiles,
    /** Called after a run that added or pruned backups. */
    private val onChanged: () -> Unit,
) {
    private val store = JsonFileStore(
        file = services.paths.root.resolve("world-backups.json"),
        serializer = AutoBackupState.serializer(),
    ) { AutoBackupState() }

    /** Per-instance settings and world marks. */
    val state: StateFlow<AutoBackupState> get() = store.state

    /** Whether the auto-backups beta feature is enabled in the current settings. */
    val enabled: Boolean get() = services.settings.current.isEnabled(BetaFeature.AUTO_BACKUPS)

    /**
     * An instance with no stored entry gets defaults without anything being saved.
     */
    fun settings(instanceId: String) =
        store.value.instances[instanceId] ?: AutoBackupSettings()

    fun setSettings(instanceId: String, settings: AutoBackupSettings) {
        // Settings are normalized before they are stored.
        store.update { it.copy(instances = it.instances + (instanceId to settings.normalized())) }
    }

    /**
     * Records a backup taken outside an automatic run as the world's current
     * mark, re-fingerprinting the world so the next automatic run doesn't
     * back up exactly what was just saved.
     */
    fun recordBackup(instanceId: String, folder: String, backup: WorldBackup) {
        // If the world cannot be resolved or fingerprinted, the backup stays but no mark is
        // recorded.
        val dir = runCatching { files.worldDir(services.instances.gameDir(instanceId), folder) }.getOrNull()
            ?: return
        val mark = runCatching { AutoBackups.fingerprint(dir) }.getOrNull() ?: return
        store.update { state ->
            state.copy(
                worlds = state.worlds + (AutoBackups.markKey(instanceId, folder) to
                    WorldMark(mark, backup.path.fileName.toString(), backup.createdAt)),
            )
        }
    }

    /**
     * "Before launch": starts a background backup task and returns a suspension
     * that waits for it and yields a message for the player (or null), or returns
     * null when the feature or every before-launch trigger is off. A failed
     * backup is reported in the message rather than thrown. Concurrent launches
     * share one backup run AND its outcome, so every caller sees the settled
     * result instead of racing a sibling's job.
     */
    fun beforeLaunch(instanceId: String): (suspend () -> String?)? {
        if (!enabled) return null
        val cfg = settings(instanceId)
        // The launch step is skipped when neither the before-launch trigger nor a positive day
        // interval is set.
        if (!cfg.beforeLaunch && cfg.everyDays <= 0) return null
        // Falls back to the id when the instance is unknown.
        val name = services.instances.get(instanceId)?.name ?: instanceId
        // The map is a plain HashMap shared by concurrent launches, so every read and write holds
        // its lock.
        val outcome = synchronized(outcomes) {
            val existing = outcomes[instanceId]
            // A completed outcome is replaced, so a new launch never reports the result of an
            // earlier, finished run.
            if (existing == null || existing.isCompleted) {
                CompletableDeferred<Result<AutoBackupSummary>>()
                    .also { outcomes[instanceId] = it }
            } else {
                existing // a run is in flight; this launch waits on it
            }
        }
        val job = services.tasks.launch(taskKey(instanceId), "world", UiText.of(WorldsStrings.autoBackingUp, name)) { p ->
            val summary = try {
                run(instanceId = instanceId, reason = BackupReason.LAUNCH, progress = p)
            } catch (e: Throwable) {
                // Cancellation reaches every waiter too — no launch is left hanging.
                outcome.complete(Result.failure(e))
                // Rethrown so the task itself still ends as failed or cancelled.
                throw e
            }
            outcome.complete(Result.success(summary))
            summary.backedUp.takeIf { it.isNotEmpty() }
                ?.let { TaskDone(UiText.of(WorldsStrings.autoBackedUp, it.size, name)) }
        }
        return suspend {
            job.join()
            // If the task was cancelled before its body ran, nothing completed the outcome, so the
            // launch gets a cancellation failure here instead of waiting forever on await.
            val result = if (outcome.isCompleted) outcome.await()
            else Result.failure(java.util.concurrent.CancellationException("cancelled"))
            result.fold(
                onSuccess = { s ->
                    when {
                        // Skipped worlds outrank a quiet success; a clean run only logs and
                        // returns no message.
                        s.inUse.isNotEmpty() -> "Automatic backup skipped worlds open in a game: ${s.inUse.joinToString()}"
                        else -> {
                            log.info("Automatic backups of {} before launch: {} backed up, {} unchanged, {} pruned",
                                instanceId, s.backedUp.size, s.unchanged, s.pruned)
                            null
                        }
                    }
                },
                onFailure = { "Automatic world backup did not finish (${it.message ?: it.javaClass.simpleName}); starting the game anyway" },
            )
        }
    }

    /**
     * Hooks [beforeLaunch] into every game start: the launch waits for the backup run and logs
     * the message it yields. Called once at start-up.
     */
    fun start() {
        services.launcher.beforeGameStart.add { instance, _ ->
            beforeLaunch(instance.id)?.let { wait -> runBlocking { wait() } }
        }
    }

    /**
     * "Before update": backs the worlds up when enabled for the instance.
     * Throws a UserFacingException when the backup fails.
     */
    suspend fun beforeUpdate(instanceId: String, progress: TaskProgress? = null) {
        if (!enabled || !settings(instanceId).beforeUpdates) return
        try {
            run(instanceId = instanceId, reason = BackupReason.UPDATE, progress = progress)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Automatic backup before the update of {} failed", instanceId, e)
            throw UserFacingException(
                UiText.of(WorldsStrings.autoBackupFailedUpdate, e.message ?: e.javaClass.simpleName),
                e,
            )
        }
    }

    internal suspend fun run(instanceId: String, reason: BackupReason, progress: TaskProgress?): AutoBackupSummary =
        withContext(Dispatchers.IO) {
            val settings = settings(instanceId)
            val gameDir = services.instances.gameDir(instanceId)
            val dirs = WorldInfo.worldDirs(gameDir)
            // Captured so the copy can stop when the caller is cancelled; with no Job, keepRunning
            // stays true.
            val invoking = currentCoroutineContext()[Job]
            val backedUp = mutableListOf<String>()
            val inUse = mutableListOf<String>()
            var unchanged = 0
            var pruned = 0
            dirs.forEachIndexed forEachWorld@{ index, dir ->
                val folder = dir.fileName.toString()
                val existing = files.backups(instanceId, folder)
                // The schedule is checked against the first listed backup's time.
                if (!AutoBackups.wanted(settings, reason, existing.firstOrNull()?.createdAt, System.currentTimeMillis())) {
                    return@forEachWorld
                }
                // Worlds open in a running game are skipped and reported.
                if (AutoBackups.inUse(dir)) {
                    inUse.add(folder)
                    return@forEachWorld
                }
                val mark = AutoBackups.fingerprint(dir)
                if (!AutoBackups.changed(store.value.worlds[AutoBackups.markKey(instanceId, folder)], mark, existing)) {
                    unchanged++
                    return@forEachWorld
                }
                // A folder without a real level.dat file (a symlink does not count) is skipped
                // without being counted as unchanged.
                if (!Files.isRegularFile(dir.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) return@forEachWorld
                val stage = UiText.Raw(folder)
                val backup = files.backup(
                    instanceId = instanceId,
                    gameDir = gameDir,
                    folder = folder,
                    onProgress = { f -> progress?.report((index + f) / dirs.size, stage) },
                    isActive = { invoking?.isActive != false },
                    suffix = "-auto",
                )
                // Built from the fingerprint taken BEFORE the copy: if the game
                // was still writing, the next run sees "changed" and backs up.
                store.update { s ->
                    s.copy(worlds = s.worlds + (AutoBackups.markKey(instanceId, folder) to
                        WorldMark(mark, backup.path.fileName.toString(), backup.createdAt)))
                }
                backedUp.add(folder)
                // Listed again after the copy so the new backup counts toward the keep limit.
                val doomed = AutoBackups.toPrune(files.backups(instanceId, folder), settings.keep)
                doomed.forEach {
                    // pruned only counts successful deletes; one failed delete does not stop the
                    // rest.
                    runCatching { files.deleteBackup(instanceId, it); pruned++ }
                        .onFailure { e -> log.warn("Could not prune backup {}", it.path, e) }
                }
            }
            // Listeners are told only when backups were added or removed.
            if (backedUp.isNotEmpty() || pruned > 0) onChanged()
            AutoBackupSummary(backedUp, unchanged, inUse, pruned)
        }

    internal val log = LoggerFactory.getLogger(AutoBackupService::class.java)

    /**
     * Outcome of a launch-triggered run, awaited by the suspension returned from
     * beforeLaunch AND by concurrent launches. The registry keeps only the latest
     * run per instance: a launch joins the in-flight run when there is one and
     * starts a fresh run otherwise.
     */
    private val outcomes =
        HashMap<String, CompletableDeferred<Result<AutoBackupSummary>>>()

    companion object {
        fun taskKey(instanceId: String): String = "world-autobackup:$instanceId"
    }
}
