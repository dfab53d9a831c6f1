/*
 * Asks the trash to purge everything and shows one error message carrying the failure count.
 */
package com.allavel.launcher.features.trash

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText

suspend fun purgeAllAndReport(
    trash: LauncherTrash,
    services: AppServices,
) {
    val failed = trash.purgeAll()
    // A zero or negative count shows nothing.
    if (failed > 0) {
        services.notifier.error(UiText.of(TrashStrings.couldNotDelete, failed))
    }
}
