package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/**
 * Retire la version minimale du launcher exigée par la collection
 * partagée (null = pas d'exigence) et confirme par une notification.
 * Un échec est affiché dans le panneau via [errorState].
 */
internal suspend fun saveRequiredVersion(
    shared: SharedInstances,
    instance: Instance,
    services: AppServices,
    errorState: MutableState<UiText?>,
) {
    // Passing null clears the required version. Any exception lands in errorState instead of
    // propagating, and the confirmation is only sent when the call succeeds.
    runCatching { shared.setRequiredVersion(instance.id, null) }
        .onSuccess { services.notifier.info(UiText.of(LiveSyncStrings.requiredSaved)) }
        .onFailure { errorState.value = it.toUiText() }
}
