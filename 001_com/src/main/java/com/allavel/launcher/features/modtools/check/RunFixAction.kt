package com.allavel.launcher.features.modtools.check

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException

/**
 * Apply one fix and refresh the pending verdicts with the result. A failure is
 * reported through the notifier, cancellation is rethrown, and the "working"
 * guard is released however the action ends.
 */
internal suspend fun runFixAction(
    service: PreLaunchService,
    instance: Instance,
    fix: ModFix,
    services: AppServices,
    working: MutableState<ModFix?>,
) {
    // applyFix returns the updated instance, and the refresh must use that value so the verdicts
    // reflect the fix just applied.
    try {
        val updated = service.applyFix(instance, fix)
        service.refreshPending(updated)
    } catch (ex: CancellationException) {
        // Cancellation propagates unchanged so a cancelled coroutine is not reported to the user
        // as a failed fix.
        throw ex
    } catch (ex: Exception) {
        services.notifier.error(UiText.of(ModToolsStrings.fixFailed, "").plus(ex.toUiText()))
    } finally {
        // Cleared on success, failure and cancellation alike, so another fix can be started
        // afterwards.
        working.value = null
    }
}
