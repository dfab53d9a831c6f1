/*
 * Moves one quarantined file back on an IO thread, rescans its instance's mods, then notifies
 * success; any failure other than cancellation becomes an error notice instead of being thrown.
 */
package com.allavel.launcher.features.safety

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restores one threat out of the quarantine and rescans the instance's mods. */
internal suspend fun restoreQuarantined(
  services: AppServices,
  quarantine: Quarantine,
  file: QuarantinedFile,
) {
  try {
    withContext(Dispatchers.IO) { quarantine.restore(file.id) }
    services.content.scan(file.instanceId, kinds = listOf(ContentKind.MODS))
    services.notifier.info(UiText.of(MalwareStrings.restored, file.fileName))
  } catch (failure: CancellationException) {
    // Rethrown so coroutine cancellation still propagates rather than being reported by the
    // general catch below.
    throw failure
  } catch (failure: Exception) {
    services.notifier.error(failure.toUiText())
  }
}
