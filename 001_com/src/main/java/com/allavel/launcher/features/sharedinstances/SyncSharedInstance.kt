/*
 * Syncs a shared instance to the update's latest version in the chosen mode and reports progress
 * as a syncing message. It returns a completion naming the synced version, with an action that
 * opens the instance.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

internal suspend fun syncSharedInstance(
    progress: TaskProgress,
    shared: SharedInstances,
    instance: Instance,
    chosen: SharedRules.SyncMode,
    update: SharedStatus.UpdateAvailable,
    reviewed: SyncReview,
): TaskDone {
    val r = shared.sync(instance.id, chosen, update.latest, reviewed) { f -> progress.report(f, UiText.of(SharedInstancesStrings.syncing)) }
    // The version shown comes from the sync result, not from the update.
    return TaskDone(UiText.of(SharedInstancesStrings.synced, r.version), TaskAction.OpenInstance(instance.id, UiText.of(SharedInstancesStrings.open)))
}
