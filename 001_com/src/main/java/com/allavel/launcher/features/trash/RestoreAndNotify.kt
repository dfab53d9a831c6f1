/*
 * Restores a trash entry, then shows the restore call's result through the app notifier's info
 * message.
 */
package com.allavel.launcher.features.trash

import com.allavel.launcher.core.AppServices

internal suspend fun restoreAndNotify(services: AppServices, trash: LauncherTrash, entry: TrashEntry) {
    val notifier = services.notifier
    notifier.info(trash.restore(entry))
}
