package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Applies the given updates except those whose entries are locked on the
 * instance, then reports how many were applied.
 */
public suspend fun applyUpdatesTask(
    updates: List<ContentUpdate>,
    content: InstanceContent,
    instance: Instance,
    onDone: () -> Unit,
    progress: (DownloadProgress) -> Unit,
): TaskDone {
    // Updates whose lock key is in the instance's locked set are dropped.
    val eligible = updates.filter { it.file.lockKey !in instance.lockedContent }
    // With nothing eligible, no pre-update hook, planning or download runs.
    if (eligible.isNotEmpty()) {
        content.beforeUpdate(instance.id)
        val plan = content.planUpdates(instance, eligible)
        content.apply(plan, progress)
    }
    // Called whether or not anything was applied.
    onDone()
    // The count is the eligible updates, so zero when all are locked.
    return TaskDone(UiText.of(ContentStrings.updatesApplied, eligible.size, instance.name))
}
