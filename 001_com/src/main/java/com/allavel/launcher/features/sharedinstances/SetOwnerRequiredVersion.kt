/*
 * Saves one instance's required version and reports the outcome through the notifier or the error
 * state.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/** Owner: set or clear the instance-level required version. */
internal suspend fun setOwnerRequiredVersion(
    shared: SharedInstances, instance: Instance, current: Int?,
    services: AppServices, error: MutableState<UiText?>,
) {
    // current passes through unchanged, null included; failures are caught and stored in error
    // instead of propagating.
    runCatching { shared.setRequiredVersion(instance.id, current) }
        .onSuccess { services.notifier.info(UiText.of(LiveSyncStrings.requiredSaved)) }
        .onFailure { error.value = it.toUiText() }
}
