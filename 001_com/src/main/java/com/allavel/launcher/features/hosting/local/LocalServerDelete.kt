/*
 * Deletes a local server through the manager and the app's trash service, then reports the outcome
 * through the notifier.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

// Deletes the server and reports the result.
internal suspend fun deleteServer(
    manager: LocalServerManager,
    serverId: String,
    services: AppServices,
    server: LocalServer,
    context: FeatureContext,
) {
    // runCatching sends any exception thrown by delete to onFailure, so it does not reach the
    // caller.
    runCatching { manager.delete(serverId, services.trash) }
        .onSuccess {
            services.notifier.info(UiText.of(HostingStrings.deleted, server.name))
            // Leaves this screen only after a successful delete; on failure the user stays here
            // and sees the error.
            context.navigator.pop()
        }
        .onFailure { services.notifier.error(it.toUiText()) }
}
