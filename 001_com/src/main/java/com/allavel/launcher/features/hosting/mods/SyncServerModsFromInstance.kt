/*
 * Copies mods from a chosen instance onto the target server while busy is true, then reports how
 * many were copied, client-only or already present, or shows the error.
 */
package com.allavel.launcher.features.hosting.mods

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun syncServerModsFromInstance(
    busy: MutableState<Boolean>,
    mods: ServerMods,
    target: ModServerTarget,
    chosen: Instance,
    services: AppServices,
) {
    // Busy is set before the call and cleared after either outcome, because runCatching stops an
    // error from skipping the reset.
    busy.value = true
    runCatching { mods.syncFromInstance(target.server.id, chosen) }
        .onSuccess { result ->
            services.notifier.info(
                UiText.of(
                    ServerModsStrings.syncDone,
                    result.copied.size,
                    result.clientOnly.size,
                    result.alreadyThere.size,
                ),
            )
        }
        .onFailure { services.notifier.error(it.toUiText()) }
    busy.value = false
}
