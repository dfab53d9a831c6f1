package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Applies the change through a server restart and reports any failure to the notifier. */
internal fun CoroutineScope.restartAndReport(
    restart: ServerRestart,
    serverId: String,
    change: suspend () -> Unit,
    services: AppServices,
) {
    // The caller returns before the restart finishes, so failures surface only through the
    // notifier.
    launch {
        try {
            restart.restartToApply(
                serverId = serverId,
                change = {
                    change()
                },
            )
        } catch (failure: Throwable) {
            // Failures from the restart or the change itself stop here rather than propagating to
            // the scope.
            services.notifier.error(failure.toUiText())
        }
    }
}
