package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Background task body for a version change: applies the plan, forwards download progress and
 * reports the outcome.
 */
internal class ContentVersionChangeStart(
    private val services: AppServices,
    private val instance: Instance,
    private val file: ContentFile,
    private val plan: InstallPlan,
    private val lock: Boolean,
    private val allowMissing: Boolean,
    private val title: String,
    private val target: Candidate,
) : TaskStart {
    override suspend fun invoke(progress: TaskProgress): TaskDone {
        // Every download progress update becomes the task's fraction plus a detail text built from
        // it.
        val result = ContentVersionChange.apply(
            services = services,
            instance = instance,
            file = file,
            plan = plan,
            lockIfCurated = lock,
            proceedWithMissingDeps = allowMissing,
        ) { p -> progress.report(p.fraction, BackgroundTasks.downloadDetail(p)) }
        // An unresolved dependency is reported first; otherwise mention how many dependencies were added.
        val firstUnsatisfied = result.unsatisfied.firstOrNull()
        val detail = when {
            // Only the first unsatisfied entry is named; any further ones are left out of the
            // message.
            firstUnsatisfied != null -> UiText.of(
                ChangeVersionStrings.changedUnsatisfied,
                title,
                target.versionNumber,
                instance.name,
                firstUnsatisfied.neededBy,
                firstUnsatisfied.modId,
                firstUnsatisfied.range,
            )
            // A count of zero falls through to the plain message, so a zero dependency count is
            // never shown.
            result.dependencies > 0 -> UiText.of(
                ChangeVersionStrings.changedWithDeps,
                title,
                target.versionNumber,
                instance.name,
                result.dependencies,
            )
            else -> UiText.of(ChangeVersionStrings.changed, title, target.versionNumber, instance.name)
        }
        // All three outcomes, including unresolved dependencies, end as a completed task carrying
        // the message.
        return TaskDone(detail)
    }
}
