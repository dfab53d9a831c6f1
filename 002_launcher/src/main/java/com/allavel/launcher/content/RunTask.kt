package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress

/** Runs `block`, reporting its download progress to `progress` with a download detail. */
internal suspend fun runTask(
    progress: TaskProgress,
    block: suspend (onProgress: (DownloadProgress) -> Unit) -> TaskDone,
): TaskDone = block { p -> progress.report(p.fraction, BackgroundTasks.downloadDetail(p)) }
