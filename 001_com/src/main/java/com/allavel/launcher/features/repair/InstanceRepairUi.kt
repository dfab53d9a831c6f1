package com.allavel.launcher.features.repair

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Scans the instance off the main thread; a failing scan counts as no problems.
private suspend fun findProblems(
  repair: InstanceRepair,
  instance: Instance,
): List<InstanceProblem> =
  withContext(Dispatchers.IO) {
    runCatching { repair.check(instance) }.getOrDefault(emptyList())
  }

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
    // Keeps scan order and drops selections missing from the latest scan; a null scan repairs
    // nothing.
    val chosen = (problems.value.orEmpty()).filter { it in selected.value }
    val fixed = withContext(Dispatchers.IO) { repair.repair(instance.id, chosen) }
    services.notifier.info(
      UiText.of(RepairStrings.repaired, fixed, chosen.size, instance.name),
    )
    // Skipped when repair throws, so a failure reports its error without dismissing.
    onDismiss()
  } catch (e: Exception) {
    services.notifier.error(e.toUiText())
  } finally {
    // Cleared after success or failure alike.
    busy.value = false
  }
}
