/*
 * Restores a panel backup into the target instance's saves folder under the given world name,
 * relays transfer progress to the task, then reports completion with an action to open the
 * instance.
 */
package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.cloud.panel.PanelBackup
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

internal suspend fun backupToWorldTask(
    p: TaskProgress,
    services: AppServices,
    identifier: String,
    backup: PanelBackup,
    target: Instance,
    worldName: String,
): TaskDone {
    // The name of the returned directory, not worldName, is what the completion message shows.
    val dir = services.hosting.cloudTransfers.backupToWorld(
        identifier, backup, services.instances.gameDir(target.id).resolve("saves"), worldName,
    ) { p.report(it, null) }
    // The action button reopens the same target instance.
    return TaskDone(
        UiText.of(CloudTransferStrings.backupAdded, dir.fileName.toString(), target.name),
        TaskAction.OpenInstance(target.id, UiText.of(CloudTransferStrings.openInstance)),
    )
}
