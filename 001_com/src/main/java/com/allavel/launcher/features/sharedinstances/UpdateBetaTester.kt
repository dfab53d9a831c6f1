/*
 * Turns beta testing on or off for an instance on the shared service and mirrors a successful
 * change into the membership state.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun updateBetaTester(
    shared: SharedInstances,
    instance: Instance,
    on: Boolean,
    membership: MutableState<SharedMembership?>,
    error: MutableState<UiText?>,
) {
    runCatching { shared.setBetaTester(instance.id, on) }
        .onSuccess { membership.value = (membership.value ?: SharedMembership()).copy(betaTester = on) }
        .onFailure { error.value = it.toUiText() }
}
