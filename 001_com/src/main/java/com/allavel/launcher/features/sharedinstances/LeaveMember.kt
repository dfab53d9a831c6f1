/*
 * Leaves the shared instance; a failure goes to the error state, while success posts an info
 * notice and then dismisses.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun leaveMember(
    shared: SharedInstances,
    instance: Instance,
    services: AppServices,
    onDismiss: () -> Unit,
    errorState: MutableState<UiText?>,
) {
    try {
        shared.leave(instance.id)
    } catch (t: Throwable) {
        errorState.value = t.toUiText()
        // Returning keeps the panel open with the error, skipping notice and dismissal.
        return
    }
    services.notifier.info(UiText.of(SharedInstancesStrings.left))
    onDismiss()
}
