/*
 * Sends a rating for an instance to the shared service and records it in the membership state on
 * success, or the failure in the error state.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun rateInstance(
    shared: SharedInstances,
    instance: Instance,
    n: Int,
    membership: MutableState<SharedMembership?>,
    error: MutableState<UiText?>,
) {
    runCatching { shared.rate(instance.id, n) }
        .onSuccess { membership.value = (membership.value ?: SharedMembership()).copy(rating = n) }
        .onFailure { error.value = it.toUiText() }
}
