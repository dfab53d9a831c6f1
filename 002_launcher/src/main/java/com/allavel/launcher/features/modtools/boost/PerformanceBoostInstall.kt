package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentStrings
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.modtools.check.VerifiedInstall
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Installs one planned [item] through the shared [VerifiedInstall] pipeline,
 * reporting download progress, and records its project id in [installed].
 */
internal suspend fun PerformanceBoost.installBoostItem(
    instance: Instance,
    candidate: Candidate,
    item: BoostItem,
    installed: MutableList<String>,
    progress: TaskProgress,
): TaskDone {
    // This runs first, so if the install throws, the exception propagates and the id is never
    // added. Installed then lists only completed mods.
    VerifiedInstall.install(services.content, instance, candidate, item.mod.modIds) { p ->
        progress.report(p.fraction, BackgroundTasks.downloadDetail(p))
    }
    // Records the project id, not the mod ids passed to the install.
    installed.add(candidate.projectId)
    return TaskDone(UiText.of(ContentStrings.installed, candidate.projectTitle, instance.name))
}
