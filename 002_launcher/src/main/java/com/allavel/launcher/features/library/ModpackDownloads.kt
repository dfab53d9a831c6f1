package com.allavel.launcher.features.library

import com.allavel.launcher.core.tasks.BackgroundTask
import kotlin.math.roundToInt

/**
 * Progress fractions outside 0 to 1 are clamped first, so 1.2 gives 100. Tasks without progress
 * are skipped: 40 and 61 average to 51, not 34.
 */
internal object ModpackDownloads {
    /** `BackgroundTask` group keys of modpack downloads. */
    val GROUPS = setOf("modpack", "server-modpack")

    /** Whether the task is a modpack download, keyed `modpack:`. */
    fun cancellable(task: BackgroundTask): Boolean = task.key.startsWith("modpack:")

    /**
     * Pct. 0 to 100 of one task, `null` when its progress is unknown.
     */
    fun percent(task: BackgroundTask): Int? =
        task.fraction?.let { (it.coerceIn(0f, 1f) * 100).roundToInt() }

    /**
     * Pct. averaged over the tasks that report progress, `null` when none do.
     */
    fun overallPercent(tasks: Collection<BackgroundTask>): Int? =
        tasks.mapNotNull(::percent).takeIf { it.isNotEmpty() }?.average()?.roundToInt()
}
