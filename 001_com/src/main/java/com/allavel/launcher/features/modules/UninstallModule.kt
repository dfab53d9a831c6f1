/*
 * Uninstalls a module through the manager and reports the outcome to the user as an info or error
 * notification.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

suspend fun uninstallModule(manager: ModuleManager, row: InstalledRow, context: FeatureContext) {
    try {
        manager.uninstall(row.id)
        // The success toast only fires when uninstall returns without throwing.
        context.services.notifier.info(UiText.of(ModulesStrings.uninstalledToast, row.name))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as an error.
        throw e
    } catch (e: Throwable) {
        context.services.notifier.error(e.toUiText())
    }
}
