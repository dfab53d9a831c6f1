package com.allavel.launcher.features.bulk

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.Job

/** The shared [BulkActions] feature; an instance counts as busy while the launcher runs it. */
val AppServices.bulkActions: BulkActions
    get() = feature(BulkActions::class) {
        // Lambdas read content and running state on every call, not once at construction.
        BulkActions(instances, { content }, { it in launcher.running.value })
    }

/**
 * Updates the instances in [ids] as a background task, reporting per-instance progress
 * and finishing with a summary of the result.
 */
fun AppServices.bulkUpdate(ids: Collection<String>, project: BulkProject?): Job =
    tasks.launch(id = "bulk-update", category = "content", label = UiText.of(BulkStrings.updatingTitle, ids.size)) { progress ->
        val bulk = bulkActions
        // A null project passes a null key. Progress is done/total, so 3 of 4 reports 0.75.
        val report = bulk.updateAll(ids, project?.key) { instance, done, total ->
            progress.report(done.toFloat() / total, UiText.of(BulkStrings.updatingOne, instance.name))
        }
        // The summary is built from the report returned after all instances finish.
        TaskDone(BulkStrings.summary(report))
    }
