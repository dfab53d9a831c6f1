package com.allavel.launcher.features.collections

import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Installs [toInstall] into [inst], reporting download progress to [progress], and finishes with a
 * done message that offers to open the instance.
 */
private suspend fun installCollectionItems(
    progress: TaskProgress,
    installer: CollectionInstaller,
    inst: Instance,
    toInstall: List<ReadyItem>,
): TaskDone {
    // The count returned by install, not toInstall.size, goes into the message. Each progress
    // update becomes a fraction plus a download detail.
    val written = installer.install(inst, toInstall) { p ->
        progress.report(p.fraction, BackgroundTasks.downloadDetail(p))
    }
    // The message takes the written count and the instance name. The action keeps the instance id
    // so it can be opened.
    return TaskDone(
        UiText.of(CollectionsStrings.installed, written, inst.name),
        TaskAction.OpenInstance(inst.id, UiText.of(CollectionsStrings.openInstance)),
    )
}
