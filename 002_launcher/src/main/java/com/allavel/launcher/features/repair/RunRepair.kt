package com.allavel.launcher.features.repair

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the repair of the selected problems off the UI thread. On success it notifies and closes
 * the dialog; on failure it reports the error. Either way the busy flag is cleared.
 */
private suspend fun runRepair(
    services: AppServices,
    instance: Instance,
    onDismiss: () -> Unit,
    problems: MutableState<List<InstanceProblem>?>,
    selected: MutableState<Set<InstanceProblem>>,
    repair: InstanceRepair,
    busy: MutableState<Boolean>,
) {
    try {
        // Keeps the list's order and drops selections no longer in it; a null list sends an empty
        // repair.
        val toRepair = problems.value.orEmpty().filter { it in selected.value }
        // The repair works on files, so it runs on the IO dispatcher.
        val removed = withContext(Dispatchers.IO) { repair.repair(instance.id, toRepair) }
        // Reports both the count removed and the count requested, which can differ.
        services.notifier.info(UiText.of(RepairStrings.repaired, removed, toRepair.size, instance.name))
        onDismiss()
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    } finally {
        // Runs after success and failure alike, so busy never stays set.
        busy.value = false
    }
}
