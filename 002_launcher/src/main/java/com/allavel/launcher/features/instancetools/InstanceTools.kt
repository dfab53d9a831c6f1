package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager

import kotlinx.coroutines.Job

/**
 * Instance duplication and templating, run as background tasks with progress.
 *
 * Task keys are per instance id and share one namespace
 * ([duplicateKey]/[InstanceTemplates.saveKey]/[InstanceTemplates.createKey]).
 */
class InstanceTools(
    private val instances: InstanceManager,
    private val tasks: BackgroundTasks,
    val templates: InstanceTemplates,
) {
    /**
     * Duplicates [source] in the background. The progress reports the bytes
     * copied over the total; no byte total → indeterminate progress.
     */
    fun duplicate(source: Instance, options: DuplicateOptions, copySuffix: String): Job =
        tasks.launch(
            key = duplicateKey(source.id),
            group = "instance-tools",
            title = UiText.of(InstanceToolsStrings.duplicating, source.name),
            stage = UiText.of(InstanceToolsStrings.copyingFiles),
        ) { progress: TaskProgress ->
            val copy = instances.duplicate(source.id, copySuffix, options.excluded) { done, total ->
                progress.report(
                    fraction = if (total > 0) done.toFloat() / total else null,
                    stage = UiText.Raw("${BackgroundTasks.formatBytes(done)} / ${BackgroundTasks.formatBytes(total)}"),
                )
            }
            // Returned once the copy finishes. The Open action targets the copy's id, not the
            // source's, so it opens the new instance.
            TaskDone(
                message = UiText.of(InstanceToolsStrings.duplicated, copy.name),
                action = TaskAction.OpenInstance(copy.id, UiText.of(InstanceToolsStrings.openInstance)),
            )
        }

    /**
     * Keys are derived from the instance id rather than stored, so any caller can rebuild them to
     * find or match a task.
     */
    companion object {
        /**
         * The id is appended verbatim. For id "abc" the key is "instance-duplicate:abc", so
         * duplicating the same source again yields the same key. isTaskOf compares exact strings.
         */
        fun duplicateKey(instanceId: String) = "instance-duplicate:$instanceId"

        /**
         * `true` for the duplication BUT ALSO for the templating jobs
         * (save/creation) of this instance.
         */
        fun isTaskOf(key: String, instanceId: String): Boolean =
            key == duplicateKey(instanceId) ||
                key == InstanceTemplates.saveKey(instanceId) ||
                key == InstanceTemplates.createKey(instanceId)
    }
}
