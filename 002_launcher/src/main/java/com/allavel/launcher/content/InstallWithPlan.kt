package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** Runs [plan] and applies it to [instance], reporting what was installed. */
private suspend fun InstanceContent.installWithPlan(
    plan: suspend () -> InstallPlan,
    root: Candidate,
    instance: Instance,
    progress: (DownloadProgress) -> Unit,
): TaskDone {
    val planned = plan()
    // An empty plan means nothing to install, so installPlanned is never called.
    if (planned.items.isEmpty()) {
        return TaskDone(UiText.of(ContentStrings.alreadyInstalled, root.projectTitle, instance.name))
    }
    val outcome = installPlanned(instance, planned, progress)
    // The dependency count comes from the plan, not from what actually installed.
    return TaskDone(outcome.summary(root.projectTitle, instance.name, planned.dependencies.size))
}
