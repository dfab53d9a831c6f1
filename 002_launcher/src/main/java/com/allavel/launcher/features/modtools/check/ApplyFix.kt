/*
 * Applies a fix to an instance, then refreshes the service with what the fix returns, reporting
 * any failure through the notifier.
 */
package com.allavel.launcher.features.modtools.check

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException

/** Applique une correction propre à son instance puis re-scanne. Erreur → notification, flag remis à null. */
internal suspend fun applyFixAndRefresh(
    service: PreLaunchService,
    instance: Instance,
    fix: ModFix,
    services: AppServices,
    working: MutableState<ModFix?>,
) {
    try {
        val pending = service.applyFix(instance, fix)
        service.refreshPending(pending)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught below and reported as a failed
        // fix.
        throw e
    } catch (e: Exception) {
        services.notifier.error(
            UiText.of(ModToolsStrings.fixFailed, "").plus(e.toUiText()),
        )
    } finally {
        // In finally, so the flag clears on success, failure or cancellation.
        working.value = null
    }
}
