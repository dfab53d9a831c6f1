/*
 * Runs a lazily built install plan on an instance and returns a task-done message: either that
 * nothing needed installing, or a summary of the install.
 */
package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** [installWithPlan] run a precomputed plan, or report that there's nothing to do when it's empty. */
internal suspend fun InstanceContent.installWithPlan(
    plan: suspend () -> InstallPlan, root: Candidate, instance: Instance,
    progress: (DownloadProgress) -> Unit,
): TaskDone {
    val planned = plan()
    if (planned.items.isEmpty()) {
        return TaskDone(UiText.of(ContentStrings.alreadyInstalled, root.projectTitle, instance.name))
    }
    val result = installPlanned(instance, planned, progress)
    // The dependency count passed to the summary comes from the plan, not from the install result.
    return TaskDone(result.summary(root.projectTitle, instance.name, planned.dependencies.size))
}
