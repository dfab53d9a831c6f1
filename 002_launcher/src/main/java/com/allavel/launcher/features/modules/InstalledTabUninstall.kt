package com.allavel.launcher.features.modules

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

internal suspend fun uninstallRow(
    manager: ModuleManager,
    row: InstalledRow,
    context: FeatureContext,
) {
    try {
        manager.uninstall(row.id)
        context.services.notifier.info(UiText.of(ModulesStrings.uninstalledToast, row.name))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        context.services.notifier.error(e.toUiText())
    }
}
