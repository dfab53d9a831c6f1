package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager

import kotlinx.coroutines.Job

/**
 * The instance tooling facade: runs instance-scoped work as keyed background
 * tasks and exposes the instance templates.
 */
class InstanceTools(
    private val instances: InstanceManager,
    private val tasks: BackgroundTasks,
    val templates: InstanceTemplates,
) {
    /** Copies [source] without what [options] excludes; the finished task offers to open the copy. */
    fun duplicate(source: Instance, options: DuplicateOptions, copySuffix: String): Job = tasks.launch(
        key = duplicateKey(source.id),
        feature = "instance-tools",
        title = UiText.of(InstanceToolsStrings.duplicating, source.name),
        initialStatus = UiText.of(InstanceToolsStrings.copyingFiles),
    ) { progress ->
        val copy = instances.duplicate(source.id, copySuffix, options.excluded) { done, total ->
            progress.report(
                fraction = if (total > 0) done.toFloat() / total else null,
                status = UiText.Raw("${BackgroundTasks.formatBytes(done)} / ${BackgroundTasks.formatBytes(total)}"),
            )
        }
        // Only reached once instances.duplicate returns; if the copy throws, no completion message
        // or open action is produced.
        TaskDone(
            message = UiText.of(InstanceToolsStrings.duplicated, copy.name),
            next = TaskAction.OpenInstance(copy.id, UiText.of(InstanceToolsStrings.openInstance)),
        )
    }

    companion object {
        /**
         * One key per source instance, so every duplicate of the same instance uses the same key.
         */
        fun duplicateKey(instanceId: String) = "instance-duplicate:$instanceId"

        /**
         * Compares whole keys, not prefixes: for id "a", the key "instance-duplicate:ab" does not
         * match. True only for this instance's duplicate, template-save and template-create tasks.
         */
        fun isTaskOf(
            key: String,
            instanceId: String,
        ): Boolean = key == duplicateKey(instanceId) ||
            key == InstanceTemplates.saveKey(instanceId) ||
            key == InstanceTemplates.createKey(instanceId)
    }
}
