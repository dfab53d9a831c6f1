package com.allavel.launcher.features.worlds

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.game.Rules
import com.allavel.launcher.game.world.Datapack
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.game.world.WorldDatapacks
import com.allavel.launcher.game.world.WorldFiles
import com.allavel.launcher.game.world.WorldInfo
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.Formatters
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.nio.file.Files
import java.nio.file.Path

/**
 * The Worlds feature: backup, in-game backup, restore, copy, delete with undo,
 * auto-backups, and datapack management for an instance's worlds.
 */
class WorldsModule(private val services: AppServices) {
    val files: WorldFiles = WorldFiles(
        backupsRoot = services.paths.backups,
        trash = services.trash,
    )

    private val _revision = MutableStateFlow(0)

    /**
     * Bumped after every world, backup or datapack change, including the ones
     * made by [autoBackups].
     */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * An atomic increment, so concurrent changes from tasks and auto-backups never lose a bump.
     */
    internal fun changed() = _revision.update { it + 1 }

    /** Something outside this module changed the folders this feature
     *  derives its state from. */
    fun notifyChanged() = changed()

    /** The auto-backup daemons; they report their changes through [changed]. */
    val autoBackups: AutoBackupService = AutoBackupService(
        services = services,
        files = files,
        ::changed,
    )

    fun gameDir(instanceId: String): Path = services.instances.gameDir(instanceId)
    fun worldDir(instanceId: String, folder: String): Path = files.worldDir(gameDir(instanceId), folder)

    /** Refuses to go on while the instance's game is running. */
    private fun requireStopped(instanceId: String) {
        // This reads a snapshot of the running set, so a game started right after the check is not
        // caught.
        if (instanceId in services.launcher.running.value) {
            throw UserFacingException(UiText.of(WorldsStrings.closeGameFirst))
        }
    }

    /** A manual backup, run as a background task. */
    fun backup(instance: Instance, folder: String, worldName: String): Job =
        services.tasks.launch(
            key = backupKey(instance.id, folder),
            group = "world",
            title = UiText.of(WorldsStrings.backingUp, worldName),
        ) { progress ->
            val job = currentCoroutineContext()[Job]
            val backup = withContext(Dispatchers.IO) {
                files.backup(instance.id, gameDir(instance.id), folder, { progress.report(it, null) }, {
                    // A missing Job counts as active, so the backup goes on; once the task's job
                    // is cancelled, this returns false.
                    job?.isActive != false
                })
            }
            // The backup is recorded before the revision bump, so observers reacting to the bump
            // see it.
            autoBackups.recordBackup(instance.id, folder, backup)
            changed()
            TaskDone(UiText.of(WorldsStrings.backedUp, worldName, Formatters.bytes(backup.sizeBytes)))
        }

    /**
     * Backs up a world from [gameDir] as a background task and suspends until the
     * task ends, returning the backup. Throws a [UserFacingException] when the task
     * ended without a result, as when a backup of this world is already running.
     */
    suspend fun backupFromGame(
        instance: Instance,
        folder: String,
        worldName: String,
        gameDir: Path = gameDir(instance.id),
        onProgress: (Float) -> Unit = {},
    ): WorldBackup {
        // The task returns only a Job, so the slot carries the backup out of the task body to this
        // caller.
        val slot = CompletableDeferred<WorldBackup>()
        val job = services.tasks.launch(
            key = backupKey(instance.id, folder),
            group = "world",
            title = UiText.of(WorldsStrings.backingUpInGame, worldName),
        ) { progress ->
            val job = currentCoroutineContext()[Job]
            try {
                val backup = withContext(Dispatchers.IO) {
                    files.backup(instance.id, gameDir, folder, {
                        progress.report(it, null)
                        onProgress(it)
                    }, { job?.isActive != false })
                }
                autoBackups.recordBackup(instance.id, folder, backup)
                changed()
                slot.complete(backup)
                TaskDone(UiText.of(WorldsStrings.backedUp, worldName, Formatters.bytes(backup.sizeBytes)))
            } catch (e: Throwable) {
                // Completing the slot with the failure makes the await below rethrow the real
                // error instead of the "backup running" message, and the rethrow still lets the
                // task itself end as failed.
                slot.completeExceptionally(e)
                throw e
            }
        }
        // Suspends until the task finishes by success, failure or cancellation.
        job.join()
        // The slot is completed only once the task body has run, so after the join an empty slot
        // means the body never ran, as when another task already holds this backup key.
        if (!slot.isCompleted) {
            throw UserFacingException(UiText.of(WorldsStrings.backupRunning, worldName))
        }
        // The slot is already complete here, so this never suspends; it returns the backup or
        // rethrows the body's error.
        return slot.await()
    }

    /** Restores [backup] over its world as a background task; refuses while the game is running. */
    fun restore(instance: Instance, backup: WorldBackup, worldName: String): Job =
        services.tasks.launch(
            key = restoreKey(instance.id, backup.worldFolder),
            group = "world",
            title = UiText.of(WorldsStrings.restoring, worldName),
        ) {
            // The check runs inside the task body, so a running game fails this task rather than
            // the call to restore.
            requireStopped(instance.id)
            withContext(Dispatchers.IO) { files.restore(instance.id, gameDir(instance.id), backup) }
            changed()
            TaskDone(UiText.of(WorldsStrings.restored, worldName))
        }

    /**
     * The task key includes the target, so copies of one world to different instances do not share
     * a key.
     */
    fun copy(instance: Instance, folder: String, worldName: String, target: Instance): Job =
        services.tasks.launch(
            key = "world-copy:${instance.id}:$folder:${target.id}",
            group = "world",
            title = UiText.of(WorldsStrings.copying, worldName),
        ) {
            // No running-game guard here, unlike restore and delete.
            withContext(Dispatchers.IO) { files.copy(gameDir(instance.id), folder, gameDir(target.id)) }
            changed()
            TaskDone(UiText.of(WorldsStrings.copied, worldName, target.name))
        }

    /** Moves the world to the trash and returns the trashed path, for [restoreDeleted]. */
    suspend fun delete(instance: Instance, folder: String): Path {
        // Checked before any file is touched, so nothing is moved while the game runs.
        requireStopped(instance.id)
        // The revision is bumped only after the move succeeds; a throw leaves it unchanged.
        return withContext(Dispatchers.IO) {
            files.delete(instance.id, gameDir(instance.id), folder)
        }.also { changed() }
    }

    suspend fun restoreDeleted(instance: Instance, trashed: Path) {
        // Same running-game guard as [restore] and [delete].
        requireStopped(instance.id)
        withContext(Dispatchers.IO) { services.trash.restoreToOrigin(trashed, "worlds") }
        changed()
    }

    /** Deletes one backup of a world. */
    suspend fun deleteBackup(instance: Instance, backup: WorldBackup) {
        withContext(Dispatchers.IO) { files.deleteBackup(instance.id, backup) }
        changed()
    }

    /** The world's datapacks. */
    suspend fun datapacks(instance: Instance, folder: String): List<Datapack> =
        withContext(Dispatchers.IO) { WorldDatapacks.list(worldDir(instance.id, folder)) }

    suspend fun setDatapackEnabled(
        instance: Instance,
        folder: String,
        pack: Datapack,
        enabled: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            WorldDatapacks.setEnabled(worldDir(instance.id, folder), pack, enabled)
        }
        changed()
    }

    suspend fun removeDatapack(instance: Instance, folder: String, pack: Datapack) {
        withContext(Dispatchers.IO) {
            WorldDatapacks.remove(
                worldDir = worldDir(instance.id, folder),
                pack = pack,
                trash = services.trash,
                label = "${instance.id}-$folder",
            )
        }
        changed()
    }

    /**
     * The instance's worlds (folders under saves holding a level.dat), most recently played
     * first, with the backups of every world, including worlds that no longer exist.
     */
    internal fun loadWorldsData(instance: Instance): WorldsData {
        val saves = gameDir(instance.id).resolve("saves")
        val dirs = if (!Files.isDirectory(saves)) emptyList() else Files.list(saves).use { s ->
            s.filter { Files.isRegularFile(it.resolve("level.dat")) }.toList()
        }
        val worlds = dirs
            .map { dir -> WorldEntry(dir.fileName.toString(), dir, runCatching { WorldInfo.read(dir, true) }.getOrNull()) }
            .sortedByDescending { it.info?.lastPlayed ?: 0L }
        return WorldsData(worlds, files.allBackups(instance.id))
    }

    /** Bumps [revision] after a datapack change made elsewhere. */
    fun datapacksChanged() = changed()

    companion object {
        // Task keys for a world's backup and restore.
        fun backupKey(instanceId: String, folder: String) = "world-backup:$instanceId:$folder"
        fun restoreKey(instanceId: String, folder: String) = "world-restore:$instanceId:$folder"

        /**
         * `true` for versions from 1.20 on that start with a digit; snapshots
         * (names containing 'w') are excluded.
         */
        fun opensWorldDirectly(minecraftVersion: String): Boolean =
            minecraftVersion.firstOrNull()?.isDigit() == true &&
                !minecraftVersion.contains('w') &&
                Rules.compareVersions(minecraftVersion, "1.20") >= 0
    }
}
