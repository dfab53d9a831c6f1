/*
 * Restores an instance from its trashed path and returns a message naming it, which deleteInstance
 * uses as its undo action.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.trash.TrashStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

suspend fun restoreTrashedInstance(
    services: AppServices,
    trashed: Path,
): UiText {
    // Errors from restore are not caught here and reach the caller.
    val instance: Instance = services.instances.restore(trashed)
    return UiText.of(TrashStrings.restoredInstance, instance.name)
}
