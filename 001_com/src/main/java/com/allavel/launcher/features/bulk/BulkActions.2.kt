package com.allavel.launcher.features.bulk

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.Job

/**
 * The shared [BulkActions] feature. An instance counts as busy while the
 * launcher reports it as running.
 */
val AppServices.bulkActions: BulkActions
    get() = feature(BulkActions::class) {
        // The content getter is wrapped in a lambda, so it is read each time BulkActions needs it
        // rather than once when the feature is built. The busy check also reads the launcher's
        // current running set on every call.
        BulkActions(instances, { content }, { it in launcher.running.value })
    }

/**
 * Runs an update across [ids] as a background task. [project] narrows it to one
 * project. Progress is reported per instance, and the task ends with a summary.
 */
fun AppServices.bulkUpdate(ids: Collection<String>, project: BulkProject?): Job =
    tasks.launch(
        id = "bulk-update",
        group = "content",
        title = UiText.of(BulkStrings.updatingTitle, ids.size),
    ) { progress ->
        val result = bulkActions.updateAll(ids, project?.key) { instance, done, total ->
            progress.report(
                done.toFloat() / total,
                UiText.of(BulkStrings.updatingOne, instance.name),
            )
        }

        // The task's closing message comes from the whole result, so failures are reported there.
        TaskDone(BulkStrings.summary(result))
    }
