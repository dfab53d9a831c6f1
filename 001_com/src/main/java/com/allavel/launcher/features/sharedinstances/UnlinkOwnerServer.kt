/*
 * Clears one instance's server link and reports the outcome through the notifier or the error
 * state.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/** Owner: remove the instance server link. */
internal suspend fun unlinkOwnerServer(
    shared: SharedInstances, instance: Instance,
    services: AppServices, error: MutableState<UiText?>,
) {
    // Same setServerLink call as linkOwnerServer, with null instead of a wire address; failures go
    // to error, not the caller.
    runCatching { shared.setServerLink(instance.id, null) }
        .onSuccess { services.notifier.info(UiText.of(LiveSyncStrings.serverRemoved)) }
        .onFailure { error.value = it.toUiText() }
}
