/*
 * Rolls the shared instance back and reports the resulting version as the task's completion
 * message.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

internal suspend fun rollbackMember(
    shared: SharedInstances,
    instance: Instance,
    progress: TaskProgress,
): TaskDone {
    // Exceptions are not caught here and propagate to the caller.
    val r = shared.rollback(instance.id)
    return TaskDone(
        UiText.of(
            SharedInstancesStrings.rolledBack,
            r.version,
        ),
    )
}
