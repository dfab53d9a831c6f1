/*
 * Removes one member from a shared instance, turning any thrown failure into a displayable error
 * message.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun removeMemberFromInstance(
    shared: SharedInstances,
    instance: Instance,
    member: SharedMember,
    error: MutableState<UiText?>,
    refresh: MutableState<Int>,
) {
    try {
        shared.removeMember(instance.id, member.userId)
    } catch (e: Throwable) {
        error.value = e.toUiText()
    }
    // Runs after success or failure alike, so anything keyed on this counter recomputes either
    // way.
    refresh.value = refresh.value + 1
}
