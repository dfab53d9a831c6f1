package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/**
 * Owner: link the instance's live server to the given wire address, then
 * notify on success or show the error.
 */
internal suspend fun linkOwnerServer(
    shared: SharedInstances, instance: Instance, wire: String,
    services: AppServices, error: MutableState<UiText?>,
) {
    // Any exception from the link call goes into the error state instead of propagating; the saved
    // notice appears only when the call returns.
    runCatching { shared.setServerLink(instance.id, wire) }
        .onSuccess { services.notifier.info(UiText.of(LiveSyncStrings.serverSaved)) }
        .onFailure { error.value = it.toUiText() }
}
