/*
 * Clears the user's rating of an instance on the shared service, then mirrors the outcome into
 * Compose state.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun clearRating(
    shared: SharedInstances,
    instance: Instance,
    membership: MutableState<SharedMembership?>,
    error: MutableState<UiText?>,
) {
    runCatching { shared.rate(instance.id, null) }
        .onSuccess { membership.value = membership.value?.copy(rating = null) }
        .onFailure { error.value = it.toUiText() }
}
