/*
 * Deletes the world named in a Delete dialog through the worlds module, then shows an undo toast
 * whose action restores the world using the handle that delete returned.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.trash.TrashStrings
import com.allavel.launcher.features.trash.launcherTrash
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

internal suspend fun DeleteWorldAction(
    module: WorldsModule,
    instance: Instance,
    dialog: WorldDialog,
    services: AppServices,
) {
    // The dialog must be WorldDialog.Delete or this cast throws; the returned handle is the only
    // link kept for restoring.
    val handle = module.delete(instance, (dialog as WorldDialog.Delete).world.folder)
    services.launcherTrash.undoToast(
        UiText.of(WorldsStrings.deleted, (dialog as WorldDialog.Delete).world.name),
    ) {
        // The lambda's last expression, the restored message, is its result.
        module.restoreDeleted(instance, handle)
        UiText.of(TrashStrings.restored, (dialog as WorldDialog.Delete).world.name)
    }
}
