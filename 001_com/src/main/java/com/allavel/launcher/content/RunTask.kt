package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress

/**
 * Runs [block] as a background task, forwarding its download progress to the task's progress report.
 */
internal suspend fun TaskKey.runTask(
    block: suspend (onProgress: (DownloadProgress) -> Unit) -> TaskDone,
): Boolean =
    BackgroundTasks.run(this) { progress: TaskProgress ->
        block { p -> progress.report(p.fraction, BackgroundTasks.downloadDetail(p)) }
    }
