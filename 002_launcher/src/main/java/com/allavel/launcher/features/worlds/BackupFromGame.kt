package com.allavel.launcher.features.worlds

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Job
import java.nio.file.Path

/** Backup del mondo da una cartella di gioco indicata. */
internal suspend fun backupFromGame(
    module: WorldsModule,
    instance: Instance,
    gameDir: Path,
    folder: String,
    progress: TaskProgress,
    onProgress: (Float) -> Unit,
    job: Job?,
): WorldBackup =
    module.files.backup(instance.id, gameDir, folder,
        { progress.report(it, null); onProgress(it) }, { job?.isActive != false })
