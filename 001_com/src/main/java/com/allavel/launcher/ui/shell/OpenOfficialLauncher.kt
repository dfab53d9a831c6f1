package com.allavel.launcher.ui.shell

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText

suspend fun openOfficialLauncher(services: AppServices) {
    // Every Throwable is reported through the notifier instead of reaching the caller.
    try {
        services.officialLauncher.openLauncher()
    } catch (t: Throwable) {
        services.notifier.error(t.toUiText())
    }
}
