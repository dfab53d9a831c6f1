/*
 * Backs up one world folder from the instance's own game directory, reporting each progress value
 * to the task.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Job

/**
 * A null job counts as active, so the backup then cannot be cancelled.
 */
internal suspend fun backupWorld(
    module: WorldsModule,
    instance: Instance,
    folder: String,
    progress: TaskProgress,
    job: Job?,
): WorldBackup =
    module.files.backup(instance.id, module.gameDir(instance.id), folder,
        { progress.report(it, null) }, { job?.isActive != false })
