/*
 * Stops sharing an instance; on success the user is notified by the instance's name and onDismiss
 * runs, on failure only error is set.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun revokeInstance(
    shared: SharedInstances,
    instance: Instance,
    services: AppServices,
    onDismiss: () -> Unit,
    error: MutableState<UiText?>,
) {
    runCatching {
        shared.revoke(instance.id)
    }.onSuccess {
        services.notifier.info(UiText.of(SharedInstancesStrings.stoppedSharing, instance.name))
        // Only reached on success; after a failure, dismissal is left to the caller.
        onDismiss()
    }.onFailure { e ->
        error.value = e.toUiText()
    }
}
