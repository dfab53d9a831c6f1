/*
 * Clears an instance's required version through SharedInstances from a coroutine, sending success
 * to the app notifier and failure into a Compose state the caller owns.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/** Retire la version requise de l'instance partagée, puis notifie ou affiche l'erreur. */
private suspend fun setRequiredAndNotify(
    shared: SharedInstances,
    instance: Instance,
    services: AppServices,
    errorDelegate: MutableState<UiText?>,
) {
    // runCatching routes any exception from the clear into onFailure, so the notice is sent only
    // on success, and success leaves errorDelegate unchanged, so any earlier error stays shown.
    runCatching { shared.setRequiredVersion(instance.id, null) }
        .onSuccess { services.notifier.info(UiText.of(LiveSyncStrings.requiredSaved)) }
        .onFailure { err -> errorDelegate.value = err.toUiText() }
}
