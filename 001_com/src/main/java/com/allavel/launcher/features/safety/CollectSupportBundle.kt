package com.allavel.launcher.features.safety

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

private suspend fun collectSupportBundle(
    context: FeatureContext,
    services: AppServices,
    picked: MutableState<Instance>,
    preview: MutableState<Pair<Instance, List<BundleEntry>>?>,
    busy: MutableState<Boolean>,
) {
    try {
        val instance = picked.value
        val entries = collectBundle(context, picked.value)
        preview.value = instance to entries
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates; the finally block still runs first.
        throw e
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    } finally {
        // Cleared on success, failure and cancellation alike, so busy never stays stuck true.
        busy.value = false
    }
}
