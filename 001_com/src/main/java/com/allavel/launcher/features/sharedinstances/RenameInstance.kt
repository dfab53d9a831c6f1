/*
 * Renames a shared instance to the current value of name; on failure only the error state is set,
 * and no other state is touched here.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun renameInstance(
    shared: SharedInstances,
    instance: Instance,
    name: MutableState<String>,
    error: MutableState<UiText?>,
) {
    try {
        shared.rename(instance.id, name.value)
    } catch (e: Throwable) {
        error.value = e.toUiText()
    }
}
