/*
 * Changes a local server's software while mirroring each progress update from
 * hosting.local.changeSoftware into a Compose state, then reports the outcome through the
 * notifier.
 */
package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.hosting.HostingService
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

/** Change le logiciel via [HostingService.local] en affichant la progression, puis notifie le résultat. */
internal suspend fun changeSoftwareWithProgress(
    progress: MutableState<CreateProgress?>,
    hosting: HostingService,
    server: LocalServer,
    software: ServerSoftware,
    version: SoftwareVersion,
    context: FeatureContext,
) {
    // Set before the call so the UI enters the preparing stage at once.
    progress.value = CreateProgress(CreateStage.PREPARING, null)
    runCatching { hosting.local.changeSoftware(server.id, software, version) { progress.value = it } }
        .onSuccess { context.services.notifier.info(UiText.of(LocalServerStrings.changed, software.name, version.id)) }
        .onFailure { context.services.notifier.error(it.toUiText()) }
    // Reached after success or failure, since runCatching absorbs the error, so the progress state
    // is cleared either way.
    progress.value = null
}
