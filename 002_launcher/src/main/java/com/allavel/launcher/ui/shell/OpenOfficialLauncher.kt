/*
 * Asks the official launcher to open, turning any thrown failure into an error notification
 * instead of propagating it.
 */
package com.allavel.launcher.ui.shell

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText

suspend fun openOfficialLauncher(services: AppServices) {
    runCatching { services.officialLauncher.openLauncher() }
        .onFailure { services.notifier.error(it.toUiText()) }
}
