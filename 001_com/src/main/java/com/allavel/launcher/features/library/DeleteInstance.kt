/*
 * Deletes the instance held by a delete dialog. Any failure goes to the notifier as an error. On
 * success it calls onDeleted, then shows a notice with an action that opens the trash folder, and
 * offers undo only when delete returns a path.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.trash.launcherTrash
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

suspend fun deleteInstance(
    services: AppServices,
    dialog: InstanceDialog,
    onDeleted: (Instance) -> Unit,
) {
    // The dialog must be InstanceDialog.Delete, and the cast sits outside runCatching, so any
    // other dialog throws to the caller instead of reaching the notifier.
    val instance = (dialog as InstanceDialog.Delete).instance
    runCatching { services.instances.delete(instance.id) }.fold(
        onSuccess = { trashed ->
            onDeleted(instance)
            val openTrash = UserMessage.Action(UiText.of(LibraryStrings.openTrash)) {
                DesktopIntegration.openFolder(services.paths.trash)
            }
            if (trashed == null) {
                services.notifier.info(UiText.of(LibraryStrings.deleted, instance.name), openTrash)
            } else {
                services.launcherTrash.undoToast(
                    UiText.of(LibraryStrings.deleted, instance.name),
                    openTrash,
                ) { restoreTrashedInstance(services, trashed) }
            }
        },
        onFailure = { services.notifier.error(it.toUiText()) },
    )
}
