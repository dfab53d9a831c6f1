package com.allavel.launcher.features.trash

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

/**
 * Empties the whole trash and reports how many entries could not be deleted.
 */
suspend fun purgeAllTrash(trash: LauncherTrash, services: AppServices) {
    val failed = trash.purgeAll()
    // A count of zero means every entry was deleted, so no error is shown.
    if (failed > 0) {
        services.notifier.error(UiText.of(TrashStrings.couldNotDelete, failed))
    }
}
