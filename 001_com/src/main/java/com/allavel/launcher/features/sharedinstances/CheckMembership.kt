package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/** Checks the shared status of the instance and shows any failure in the member panel. */
internal suspend fun checkMembership(
    shared: SharedInstances,
    instance: Instance,
    errorState: MutableState<UiText?>,
) {
    // Failures are shown in the member panel rather than thrown, so the caller never sees an
    // exception from this check.
    try {
        shared.check(instance.id, true)
    } catch (t: Throwable) {
        errorState.value = t.toUiText()
    }
}
