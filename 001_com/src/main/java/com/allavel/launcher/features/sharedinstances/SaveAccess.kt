package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/** Saves the owner's access settings: the access mode, the selected friends and the all-friends flag. */
internal suspend fun saveAccess(
    shared: SharedInstances,
    instance: Instance,
    friends: SnapshotStateList<String>,
    accessState: MutableState<String>,
    allFriendsState: MutableState<Boolean>,
    services: AppServices,
    errorState: MutableState<UiText?>,
) {
    try {
        // Reading the owner state inside the try means a failed read also lands in the owner error
        // panel.
        val access = accessState.value
        // pass a snapshot copy of the live selection list
        shared.setAccess(instance.id, access, friends.toList(), allFriendsState.value)
    } catch (t: Throwable) {
        errorState.value = t.toUiText()
        // Skip the saved notice when the call failed, leaving only the owner error visible.
        return
    }
    services.notifier.info(UiText.of(SharedInstancesStrings.accessSaved))
}
